package de.selveza.billboard.lua.cobalt.unwind;

import de.selveza.billboard.lua.cobalt.LuaError;
import de.selveza.billboard.lua.cobalt.UnwindThrowable;
import de.selveza.billboard.lua.cobalt.Varargs;

/**
 * A task capable of being interrupted and later resumed.
 * <p>
 * This is achieved by throwing a {@link UnwindThrowable}, and using {@link #resume(Varargs)} to continue it.
 *
 * @param <T> The return type of this task.
 * @see UnwindThrowable
 * @see SuspendedFunction
 */
public interface SuspendedTask<T> {
    /**
     * Continues the task with the values it is resumed with; it may throw UnwindThrowable again to
     * suspend once more.
     */
    T resume(Varargs args) throws LuaError, UnwindThrowable;
}
