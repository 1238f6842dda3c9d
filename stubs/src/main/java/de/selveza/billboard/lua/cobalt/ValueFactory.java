// Stand-in for the mod's Cobalt Lua VM (ValueFactory): Lua values from Java ones.
package de.selveza.billboard.lua.cobalt;

import java.util.Arrays;

public final class ValueFactory {
    public static LuaValue valueOf(int value) {
        return LuaValue.of(org.luaj.vm2.LuaValue.valueOf(value));
    }

    /** A whole number within int range comes out as an integer, as LuaJ keeps it. */
    public static LuaValue valueOf(double value) {
        return LuaValue.of(org.luaj.vm2.LuaValue.valueOf(value));
    }

    public static LuaValue valueOf(boolean value) {
        return LuaValue.of(org.luaj.vm2.LuaValue.valueOf(value));
    }

    public static LuaValue valueOf(String value) {
        return LuaValue.of(org.luaj.vm2.LuaValue.valueOf(value));
    }

    public static Varargs varargsOf(LuaValue... values) {
        return Varargs.of(org.luaj.vm2.LuaValue.varargsOf(
            Arrays.stream(values).map(LuaValue::luaj).toArray(org.luaj.vm2.LuaValue[]::new)));
    }

    public static Varargs varargsOf(LuaValue first, Varargs rest) {
        return Varargs.of(org.luaj.vm2.LuaValue.varargsOf(first.luaj(), rest.luaj()));
    }
}
