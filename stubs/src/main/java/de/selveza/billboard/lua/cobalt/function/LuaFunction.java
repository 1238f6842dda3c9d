// Stand-in for the mod's Cobalt Lua VM (LuaFunction): a Lua function, backed by LuaJ's.
package de.selveza.billboard.lua.cobalt.function;

import de.selveza.billboard.lua.cobalt.LuaValue;

public final class LuaFunction extends LuaValue {
    /** Host plumbing: the mod's view of a LuaJ function. */
    public LuaFunction(org.luaj.vm2.LuaFunction function) {
        super(function);
    }
}
