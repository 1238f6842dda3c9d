// Stand-in for ComputerCraft's IArguments: the Lua values of one call (null nil, Number, String, Boolean, Map table).
package dan200.computercraft.api.lua;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public interface IArguments {
    /** The value at the index (from 0); past the end it is nil. */
    Object get(int index);

    /** Host: the arguments of a call. */
    static IArguments of(Object... values) {
        return i -> i < values.length ? values[i] : null;
    }

    default int getInt(int index) throws LuaException {
        if (!(get(index) instanceof Number n)) throw badType(index, "number");
        double d = n.doubleValue();
        if (d != (int) d) throw new LuaException("bad argument #" + (index + 1) + " (number has no integer representation)");
        return (int) d;
    }

    default String getString(int index) throws LuaException {
        if (get(index) instanceof String s) return s;
        throw badType(index, "string");
    }

    /** A Lua string's bytes: each char 0-255 is one byte. */
    default ByteBuffer getBytes(int index) throws LuaException {
        return ByteBuffer.wrap(getString(index).getBytes(StandardCharsets.ISO_8859_1));
    }

    default Map<?, ?> optTable(int index, Map<?, ?> def) throws LuaException {
        Object value = get(index);
        if (value == null) return def;
        if (value instanceof Map<?, ?> table) return table;
        throw badType(index, "table");
    }

    private LuaException badType(int index, String expected) {
        String got = switch (get(index)) {
            case null -> "nil";
            case Number _ -> "number";
            case String _ -> "string";
            case Boolean _ -> "boolean";
            case Map<?, ?> _ -> "table";
            default -> "userdata";
        };
        return new LuaException("bad argument #" + (index + 1) + " (" + expected + " expected, got " + got + ")");
    }
}
