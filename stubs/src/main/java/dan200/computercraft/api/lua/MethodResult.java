// Stand-in for ComputerCraft's MethodResult: the values a Lua call gives back, now or once its main-thread task has run.
package dan200.computercraft.api.lua;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

public final class MethodResult {
    private final CompletableFuture<Object[]> values;

    private MethodResult(CompletableFuture<Object[]> values) {
        this.values = values;
    }

    public static MethodResult of(Object... values) {
        return new MethodResult(CompletableFuture.completedFuture(values));
    }

    /** Host: a result that has its values when the future completes. */
    public static MethodResult pending(CompletableFuture<Object[]> values) {
        return new MethodResult(values);
    }

    /** Host: the values (null is nil); the error of a failed task is thrown; IllegalStateException while pending. */
    public Object[] getResult() throws LuaException {
        if (!values.isDone()) throw new IllegalStateException("the main-thread task has not run yet");
        try {
            return values.join();
        } catch (CompletionException e) {
            if (e.getCause() instanceof LuaException lua) throw lua;
            if (e.getCause() instanceof RuntimeException r) throw r;
            throw e;
        }
    }
}
