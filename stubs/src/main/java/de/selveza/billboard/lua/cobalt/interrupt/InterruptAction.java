// Stand-in for the mod's Cobalt Lua VM (InterruptAction): the interrupt handler's answer.
package de.selveza.billboard.lua.cobalt.interrupt;

public enum InterruptAction {
    /** Go on running. */
    CONTINUE,
    /** Pause the program where it is; the next LuaThread.run carries it on. */
    SUSPEND
}
