// Stand-in for the mod's Cobalt Lua VM (LuaTable): a Lua table, backed by LuaJ's.
package de.selveza.billboard.lua.cobalt;

public final class LuaTable extends LuaValue {
    /** A table made by new LuaTable(): it leads back to that object, so the same one comes out of Lua. */
    static final class Backing extends org.luaj.vm2.LuaTable {
        LuaTable owner;
    }

    public LuaTable() {
        super(new Backing());
        ((Backing) value).owner = this;
    }

    LuaTable(org.luaj.vm2.LuaTable table) {
        super(table);
    }

    public LuaValue rawget(String key) {
        return of(luaj().rawget(key));
    }

    public void rawset(String key, LuaValue value) {
        luaj().rawset(key, value.luaj());
    }
}
