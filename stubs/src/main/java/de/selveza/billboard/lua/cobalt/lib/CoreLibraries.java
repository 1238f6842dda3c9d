// Stand-in for the mod's Cobalt Lua VM (CoreLibraries): LuaJ's standard libraries, sandboxed.
package de.selveza.billboard.lua.cobalt.lib;

import de.selveza.billboard.lua.cobalt.LuaState;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.BaseLib;
import org.luaj.vm2.lib.PackageLib;
import org.luaj.vm2.lib.StringLib;
import org.luaj.vm2.lib.TableLib;
import org.luaj.vm2.lib.jse.JseMathLib;

public final class CoreLibraries {
    /**
     * Installs base, table, string, math and coroutine into the state's globals: nothing that reaches
     * files, the OS, Java or the debug library.
     */
    public static void standardGlobals(LuaState state) {
        Globals globals = (Globals) state.globals().luaj();
        // Table, string and math register in package.loaded, so package comes first and goes again.
        for (LuaValue library : new LuaValue[] {new BaseLib(), new PackageLib(), new TableLib(), new StringLib(), new JseMathLib()}) {
            globals.load(library);
        }
        for (String name : new String[] {"package", "require", "dofile", "loadfile", "collectgarbage"}) {
            globals.set(name, LuaValue.NIL);
        }
        state.openVmLibraries();
    }
}
