// Stand-in for ComputerCraft's ILuaContext: what a Lua call can ask of the computer running it.
package dan200.computercraft.api.lua;

public interface ILuaContext {
    /** Runs the task on the server thread; the result holds what it returns (or its error) once it has run. */
    MethodResult executeMainThreadTask(Task task);

    interface Task {
        Object[] execute() throws LuaException;
    }
}
