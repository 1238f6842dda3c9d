// Stand-in for the mod's Cobalt Lua VM (LuaString): a Lua string of bytes, backed by LuaJ's.
package de.selveza.billboard.lua.cobalt;

public final class LuaString extends LuaValue {
    LuaString(org.luaj.vm2.LuaString string) {
        super(string);
    }

    /** The number of bytes. */
    public int length() {
        return luaj().length();
    }

    /** Copies all bytes into bytes, starting at offset. */
    public void copyTo(byte[] bytes, int offset) {
        ((org.luaj.vm2.LuaString) value).copyInto(0, bytes, offset, length());
    }
}
