// Stand-in for the mod's Cobalt Lua VM (Constants): the fixed Lua values.
package de.selveza.billboard.lua.cobalt;

public final class Constants {
    public static final LuaValue NIL = LuaValue.of(org.luaj.vm2.LuaValue.NIL);
    public static final LuaValue TRUE = LuaValue.of(org.luaj.vm2.LuaValue.TRUE);
    public static final LuaValue FALSE = LuaValue.of(org.luaj.vm2.LuaValue.FALSE);
    /** No values at all. */
    public static final Varargs NONE = Varargs.of(org.luaj.vm2.LuaValue.NONE);
}
