// Stand-in for the mod's Cobalt Lua VM (UnwindThrowable): what a suspendable task throws to pause.
// LuaJ code pauses by parking its thread instead (see Coroutine), so nothing here throws it.
package de.selveza.billboard.lua.cobalt;

public final class UnwindThrowable extends Throwable {
}
