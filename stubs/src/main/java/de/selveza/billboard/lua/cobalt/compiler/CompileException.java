// Stand-in for the mod's Cobalt Lua VM (CompileException): Lua source that does not compile.
package de.selveza.billboard.lua.cobalt.compiler;

public final class CompileException extends Exception {
    CompileException(String message) {
        super(message);
    }
}
