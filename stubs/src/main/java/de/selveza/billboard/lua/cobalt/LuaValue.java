// Stand-in for the mod's Cobalt Lua VM (LuaValue): one Lua value, backed by LuaJ's.
package de.selveza.billboard.lua.cobalt;

import de.selveza.billboard.lua.cobalt.function.LuaFunction;

import java.util.function.Supplier;

/** One Lua value; tables, strings, numbers and functions come as the matching subclass. */
public class LuaValue extends Varargs {
    protected LuaValue(org.luaj.vm2.LuaValue value) {
        super(value);
    }

    static LuaValue of(org.luaj.vm2.LuaValue value) {
        return switch (value) {
            case LuaTable.Backing table -> table.owner;
            case org.luaj.vm2.LuaTable table -> new LuaTable(table);
            case org.luaj.vm2.LuaString string -> new LuaString(string);
            case org.luaj.vm2.LuaNumber number -> new LuaNumber(number);
            case org.luaj.vm2.LuaFunction function -> new LuaFunction(function);
            default -> new LuaValue(value);
        };
    }

    @Override
    public org.luaj.vm2.LuaValue luaj() {
        return (org.luaj.vm2.LuaValue) value;
    }

    public boolean isNil() {
        return luaj().isnil();
    }

    /** False for nil and false, true for anything else. */
    public boolean toBoolean() {
        return luaj().toboolean();
    }

    /** The number, or 0 if this is none. */
    public double toDouble() {
        return luaj().todouble();
    }

    public String checkString() throws LuaError {
        return check(luaj()::checkjstring);
    }

    public String optString(String fallback) throws LuaError {
        return check(() -> luaj().optjstring(fallback));
    }

    public LuaString checkLuaString() throws LuaError {
        return (LuaString) of(check(luaj()::checkstring));
    }

    public int checkInteger() throws LuaError {
        return check(luaj()::checkint);
    }

    public long checkLong() throws LuaError {
        return check(luaj()::checklong);
    }

    public LuaTable checkTable() throws LuaError {
        check(luaj()::checktable);
        return (LuaTable) this;
    }

    public LuaTable optTable(LuaTable fallback) throws LuaError {
        return isNil() ? fallback : checkTable();
    }

    public LuaFunction checkFunction() throws LuaError {
        check(luaj()::checkfunction);
        return (LuaFunction) this;
    }

    /** As Lua's tostring, without metamethods. */
    @Override
    public String toString() {
        return luaj().tojstring();
    }

    private static <T> T check(Supplier<T> get) throws LuaError {
        try {
            return get.get();
        } catch (org.luaj.vm2.LuaError e) {
            throw new LuaError(e.getMessage());
        }
    }
}
