// Stand-in for the mod's Cobalt Lua VM (LuaNumber): a Lua number, backed by LuaJ's.
package de.selveza.billboard.lua.cobalt;

public final class LuaNumber extends LuaValue {
    LuaNumber(org.luaj.vm2.LuaNumber number) {
        super(number);
    }
}
