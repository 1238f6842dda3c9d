// Stand-in for a ComputerCraft computer, host side: it has an id and calls a peripheral's @LuaFunction methods
// by name; main-thread methods and tasks run on the server thread at its next tick.
package dan200.computercraft.core;

import dan200.computercraft.api.lua.IArguments;
import dan200.computercraft.api.lua.ILuaContext;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.LuaFunction;
import dan200.computercraft.api.lua.MethodResult;
import dan200.computercraft.api.peripheral.IComputerAccess;
import dan200.computercraft.api.peripheral.IPeripheral;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.MinecraftServer;

public final class HostComputer implements IComputerAccess, ILuaContext {
    private final int id;
    private final MinecraftServer server;

    public HostComputer(int id, MinecraftServer server) {
        this.id = id;
        this.server = server;
    }

    @Override
    public int getID() {
        return id;
    }

    @Override
    public MethodResult executeMainThreadTask(Task task) {
        CompletableFuture<Object[]> done = new CompletableFuture<>();
        server.execute(() -> {
            try {
                done.complete(task.execute());
            } catch (LuaException | RuntimeException e) {
                done.completeExceptionally(e);
            }
        });
        // The result returns still pending; the caller sees the task's values only after the
        // server thread has run it. In ComputerCraft, the calling Lua code instead waits until the
        // task has run and then gets its values.
        return MethodResult.pending(done);
    }

    /**
     * Calls the peripheral's @LuaFunction method of that name with Lua values, on this thread (the computer's).
     * Bad arguments throw at once; a mainThread method is queued like executeMainThreadTask.
     */
    public MethodResult call(IPeripheral peripheral, String name, Object... values) throws LuaException {
        Method method = Arrays.stream(peripheral.getClass().getMethods())
                .filter(m -> m.getName().equals(name) && m.isAnnotationPresent(LuaFunction.class))
                .findFirst().orElseThrow(() -> new LuaException("No such method " + name));
        IArguments args = IArguments.of(values);
        Class<?>[] types = method.getParameterTypes();
        Object[] params = new Object[types.length];
        int next = 0;
        for (int i = 0; i < types.length; i++) {
            Class<?> type = types[i];
            if (type == IComputerAccess.class || type == ILuaContext.class) params[i] = this;
            else if (type == IArguments.class) params[i] = IArguments.of(Arrays.copyOfRange(values, Math.min(next, values.length), values.length));
            else if (type == int.class) params[i] = args.getInt(next++);
            else if (type == String.class) params[i] = args.getString(next++);
            else if (type == ByteBuffer.class) params[i] = args.getBytes(next++);
            // The other kind the mod takes: Optional<Integer>, empty for nil.
            else {
                params[i] = args.get(next) == null ? Optional.empty() : Optional.of(args.getInt(next));
                next++;
            }
        }
        if (!method.getAnnotation(LuaFunction.class).mainThread()) return invoke(method, peripheral, params);
        return executeMainThreadTask(() -> invoke(method, peripheral, params).getResult());
    }

    private static MethodResult invoke(Method method, Object target, Object[] params) throws LuaException {
        try {
            Object result = method.invoke(target, params);
            if (result instanceof MethodResult methodResult) return methodResult;
            return method.getReturnType() == void.class ? MethodResult.of() : MethodResult.of(result);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof LuaException lua) throw lua;
            if (e.getCause() instanceof RuntimeException r) throw r;
            throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
