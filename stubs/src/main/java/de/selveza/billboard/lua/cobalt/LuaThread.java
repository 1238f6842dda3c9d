// Stand-in for the mod's Cobalt Lua VM (LuaThread): a Lua coroutine as the host drives it.
package de.selveza.billboard.lua.cobalt;

import de.selveza.billboard.lua.cobalt.function.LuaFunction;

import java.util.Locale;

public final class LuaThread {
    /** As coroutine.status names them. */
    public enum Status {
        SUSPENDED, RUNNING, NORMAL, DEAD
    }

    private final Coroutine coroutine;

    /** A coroutine that runs function when first resumed. */
    public LuaThread(LuaState state, LuaFunction function) {
        this(new Coroutine(state, function.luaj()));
    }

    LuaThread(Coroutine coroutine) {
        this.coroutine = coroutine;
    }

    public Status getStatus() {
        return Status.valueOf(coroutine.getStatus().toUpperCase(Locale.ROOT));
    }

    /**
     * Resumes thread with args (null for none) until it yields, ends or fails, and returns what it
     * yielded or returned; an error ends it and is thrown. If the state's program was suspended,
     * carries it on from there instead, whatever thread is given. Returns null when the program is
     * suspended by the interrupt handler.
     */
    public static Varargs run(LuaThread thread, Varargs args) throws LuaError {
        LuaState state = thread.coroutine.owner;
        Coroutine paused = state.paused;
        state.driven = true;
        try {
            org.luaj.vm2.Varargs result = paused != null ? paused.carryOn()
                : thread.coroutine.resumeWith(args == null ? org.luaj.vm2.LuaValue.NONE : args.luaj());
            return result == null ? null : Varargs.of(result);
        } catch (org.luaj.vm2.LuaError e) {
            throw new LuaError(e);
        } finally {
            state.driven = false;
        }
    }

    /** Calls function with args on this Java thread, outside any coroutine, and returns its results. */
    public static Varargs runMain(LuaState state, LuaFunction function, Varargs args) throws LuaError {
        try {
            return Varargs.of(ScopedValue.where(LuaState.CURRENT, state).call(() -> function.luaj().invoke(args.luaj())));
        } catch (org.luaj.vm2.LuaError e) {
            throw new LuaError(e);
        }
    }
}
