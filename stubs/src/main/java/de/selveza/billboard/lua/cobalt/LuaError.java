// Stand-in for the mod's Cobalt Lua VM (LuaError): a Lua error, as Java sees it.
package de.selveza.billboard.lua.cobalt;

import java.util.Objects;

public final class LuaError extends Exception {
    /** As in Lua's error(message, level): 1 puts the position of the Lua code that called the Java function in front, 0 none. */
    final int level;
    private final LuaValue value;

    public LuaError(String message) {
        this(message, 1);
    }

    public LuaError(String message, int level) {
        super(message);
        this.level = level;
        value = null;
    }

    /** An error that came out of Lua, carrying the value it was raised with. */
    LuaError(org.luaj.vm2.LuaError error) {
        super(error.getMessage(), error);
        level = 0;
        value = LuaValue.of(Objects.requireNonNullElse(error.getMessageObject(), org.luaj.vm2.LuaValue.NIL));
    }

    /** The Lua value the error was raised with, e.g. "main.lua:3: boom"; null if it never was in Lua. */
    public LuaValue getValue() {
        return value;
    }

    /** The value to raise in Lua. */
    org.luaj.vm2.LuaValue luajValue() {
        return value != null ? value.luaj() : getMessage() == null ? org.luaj.vm2.LuaValue.NIL : org.luaj.vm2.LuaValue.valueOf(getMessage());
    }
}
