package de.selveza.billboard.lua.cobalt.unwind;

import de.selveza.billboard.lua.cobalt.LuaError;
import de.selveza.billboard.lua.cobalt.LuaState;
import de.selveza.billboard.lua.cobalt.UnwindThrowable;

/**
 * A {@linkplain SuspendedTask suspended task} which executes a Lua function and can later be resumed.
 *
 * @param <T> The resulting value of the function.
 */
public interface SuspendedFunction<T> extends SuspendedTask<T> {
    /**
     * Runs the function from its start; it may throw UnwindThrowable to suspend, and resume then
     * carries on from there.
     */
    T call(LuaState state) throws LuaError, UnwindThrowable;
}
