// Stand-in for the mod's Cobalt Lua VM (LoadState): compiles Lua source with LuaJ's compiler.
package de.selveza.billboard.lua.cobalt.compiler;

import de.selveza.billboard.lua.cobalt.LuaState;
import de.selveza.billboard.lua.cobalt.LuaTable;
import de.selveza.billboard.lua.cobalt.function.LuaFunction;

import java.io.InputStream;

import org.luaj.vm2.Globals;

public final class LoadState {
    /**
     * Compiles the Lua source in stream to a function whose globals are env. chunkName names the
     * chunk in messages: "@main.lua" as file main.lua, "=prelude" as prelude.
     */
    public static LuaFunction load(LuaState state, InputStream stream, String chunkName, LuaTable env)
        throws CompileException {
        try {
            return new LuaFunction(((Globals) state.globals().luaj()).load(stream, chunkName, "t", env.luaj()).checkfunction());
        } catch (org.luaj.vm2.LuaError e) {
            throw new CompileException(e.getMessage());
        }
    }
}
