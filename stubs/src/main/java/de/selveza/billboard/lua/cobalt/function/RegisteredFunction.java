// Stand-in for the mod's Cobalt Lua VM (RegisteredFunction): a named Java function for a library table.
package de.selveza.billboard.lua.cobalt.function;

import de.selveza.billboard.lua.cobalt.LuaError;
import de.selveza.billboard.lua.cobalt.LuaState;
import de.selveza.billboard.lua.cobalt.LuaTable;
import de.selveza.billboard.lua.cobalt.LuaValue;
import de.selveza.billboard.lua.cobalt.Varargs;

/** A Java function with its name; a LuaError it throws becomes a Lua error at its level. */
public final class RegisteredFunction {
    public interface Body {
        Varargs invoke(LuaState state, Varargs args) throws LuaError;
    }

    public interface Body0 {
        LuaValue call(LuaState state) throws LuaError;
    }

    public interface Body1 {
        LuaValue call(LuaState state, LuaValue arg) throws LuaError;
    }

    public interface Body2 {
        LuaValue call(LuaState state, LuaValue arg1, LuaValue arg2) throws LuaError;
    }

    private final String name;
    private final Body body;

    private RegisteredFunction(String name, Body body) {
        this.name = name;
        this.body = body;
    }

    public static RegisteredFunction ofV(String name, Body body) {
        return new RegisteredFunction(name, body);
    }

    public static RegisteredFunction of(String name, Body0 body) {
        return ofV(name, (state, args) -> body.call(state));
    }

    public static RegisteredFunction of(String name, Body1 body) {
        return ofV(name, (state, args) -> body.call(state, args.arg(1)));
    }

    public static RegisteredFunction of(String name, Body2 body) {
        return ofV(name, (state, args) -> body.call(state, args.arg(1), args.arg(2)));
    }

    /** A new table with each function under its name. */
    public static LuaTable bind(RegisteredFunction... functions) {
        LuaTable table = new LuaTable();
        for (RegisteredFunction function : functions) {
            table.rawset(function.name, LuaState.function(function.body));
        }
        return table;
    }
}
