package de.selveza.billboard.script;

import de.selveza.billboard.Billboard;
import de.selveza.billboard.BillboardConfig;
import de.selveza.billboard.block.EngineController;
import de.selveza.billboard.lua.cobalt.Constants;
import de.selveza.billboard.lua.cobalt.LuaError;
import de.selveza.billboard.lua.cobalt.LuaState;
import de.selveza.billboard.lua.cobalt.LuaTable;
import de.selveza.billboard.lua.cobalt.LuaThread;
import de.selveza.billboard.lua.cobalt.Varargs;
import de.selveza.billboard.lua.cobalt.compiler.CompileException;
import de.selveza.billboard.lua.cobalt.compiler.LoadState;
import de.selveza.billboard.lua.cobalt.function.LuaFunction;
import de.selveza.billboard.lua.cobalt.interrupt.InterruptAction;
import de.selveza.billboard.lua.cobalt.lib.CoreLibraries;

import java.io.ByteArrayInputStream;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * One running Lua program. It runs in time slices on the server tick; when a slice is used up, the program is
 * suspended and resumed on the next tick.
 */
final class ScriptRunner implements EngineController {
    private final ScriptBoxBlockEntity box;
    private final LuaState state;
    private final LuaThread main;

    enum Status {
        RUNNING, SLEEPING, ENDED, FAILED, STOPPED
    }

    /** First value yielded by sleep(), followed by the seconds to wait. */
    private final LuaTable sleepToken = new LuaTable();
    private final LuaLibraries libraries;

    private Status status = Status.RUNNING;
    /**
     * Game time at which a sleeping program runs again.
     */
    private long wakeTick;

    /**
     * Set when the last slice was suspended for time; the next tick resumes instead of starting
     * over.
     */
    private boolean paused;
    private boolean outOfTime;
    private long sliceEnd;

    /** Ticks in a row whose slice ran out of time. Past the limit the program is stopped. */
    private int ticksWithoutSleep;

    /** Slices that used nearly their full time; reset by a sleep longer than one tick. Past the limit the program is stopped. */
    private int busyTicks;

    private ScriptRunner(ScriptBoxBlockEntity box, LuaState state, LuaThread main, LuaLibraries libraries) {
        this.box = box;
        this.state = state;
        this.main = main;
        this.libraries = libraries;
    }

    /** Loads and starts the program. Throws LuaError or CompileException if it cannot be loaded. */
    static ScriptRunner start(ScriptBoxBlockEntity box, String fileName, byte[] code) throws LuaError, CompileException {
        // The interrupt handler is built before the runner exists; until self[0] is set it always
        // continues.
        ScriptRunner[] self = new ScriptRunner[1];
        LuaState state = LuaState.builder()
            .interruptHandler(() -> self[0] != null && self[0].timeIsUp() ? InterruptAction.SUSPEND : InterruptAction.CONTINUE)
            .errorReporter((error, message) -> Billboard.LOGGER.warn("Script Box at {}: {}", box.getBlockPos().toShortString(), message.get(), error))
            .build();
        CoreLibraries.standardGlobals(state);

        LuaLibraries libraries = new LuaLibraries(box, state);
        // The "@" prefix marks the chunk name as a file name in Lua error messages.
        LuaFunction program = LoadState.load(state, new ByteArrayInputStream(code), "@" + fileName, state.globals());

        ScriptRunner runner = new ScriptRunner(box, state, new LuaThread(state, program), libraries);
        self[0] = runner;
        libraries.install(runner, runner.sleepToken);
        return runner;
    }

    Status status() {
        return status;
    }

    boolean isAlive() {
        return status == Status.RUNNING || status == Status.SLEEPING;
    }

    /** Runs one slice of the program, unless it is stopped or still asleep. */
    void tick(long gameTime) {
        // Returns when ended, failed or stopped, or while sleeping before wakeTick.
        if (!isAlive() || status == Status.SLEEPING && gameTime < wakeTick) {
            return;
        }
        status = Status.RUNNING;

        long budget = TimeUnit.MILLISECONDS.toNanos(BillboardConfig.scriptMillisPerTick());
        long start = System.nanoTime();
        sliceEnd = start + budget;
        outOfTime = false;

        // Hard stop in case the interrupt handler is not reached in time.
        Future<?> alarm = ScriptThreads.ALARM.schedule(state::interrupt, budget, TimeUnit.NANOSECONDS);
        Varargs result;
        try {
            if (paused) {
                // Resume the suspended coroutine if there is one, otherwise the main thread.
                LuaThread current = state.getCurrentThread();
                result = LuaThread.run(current != null && current != state.getMainThread() ? current : main, null);
            } else {
                result = LuaThread.run(main, Constants.NONE);
            }
        } catch (LuaError error) {
            fail(error);
            return;
        } catch (RuntimeException | StackOverflowError error) {
            Billboard.LOGGER.warn("Script Box at {} crashed", box.getBlockPos().toShortString(), error);
            fail("Java error: " + error);
            return;
        } finally {
            // Cancelled whether the slice returned or threw.
            alarm.cancel(false);
        }
        // A slice counts as busy at 90% of the budget or more: with 5 ms that is 4.5 ms.
        if (System.nanoTime() - start >= budget * 9 / 10) {
            busyTicks++;
        }
        if (main.getStatus() == LuaThread.Status.DEAD) {
            end(Status.ENDED, "Program ended.", false);
            return;
        }
        if (outOfTime) {
            paused = true;
            ticksWithoutSleep++;
            // The limit is in seconds at 20 ticks per second: 10 seconds allow 200 suspended
            // slices in a row.
            if (ticksWithoutSleep > BillboardConfig.scriptMaxSecondsWithoutSleep() * 20) {
                fail("Too long without sleep(). Stopped after " + BillboardConfig.scriptMaxSecondsWithoutSleep()
                    + " seconds.");
                return;
            }
        } else {
            paused = false;
            ticksWithoutSleep = 0;
            // Only a yield that starts with sleepToken carries seconds; any other yield counts as
            // 0. At least one tick is slept: 0.12 seconds gives ceil(2.4) = 3 ticks.
            double seconds = result != null && result.first() == sleepToken ? result.arg(2).toDouble() : 0;
            long sleepTicks = Math.max(1, (long) Math.ceil(seconds * 20));
            wakeTick = gameTime + sleepTicks;
            // Sleeping longer than one tick clears the busy count.
            if (sleepTicks > 1) {
                busyTicks = 0;
            }
            status = Status.SLEEPING;
        }
        // Checked on every slice, also after a sleep; sleeping exactly one tick does not clear the
        // count.
        if (busyTicks > BillboardConfig.scriptTooBusySeconds() * 20) {
            fail("Too busy: used its whole time for " + BillboardConfig.scriptTooBusySeconds()
                + " seconds. Please sleep() longer.");
        }
    }

    /** Interrupt handler: true once the slice is used up. */
    private boolean timeIsUp() {
        // Marks that the suspend came from the time limit, not from sleep(), so tick() keeps the
        // program paused.
        if (System.nanoTime() < sliceEnd) {
            return false;
        }
        outOfTime = true;
        return true;
    }

    /** Stops from outside. */
    void stop() {
        // Does nothing once the program has ended, so no second message is printed.
        if (isAlive()) {
            end(Status.STOPPED, "Stopped.", false);
        }
    }

    private void fail(LuaError error) {
        Billboard.LOGGER.debug("Script Box at {}: {}", box.getBlockPos().toShortString(), error.getMessage());
        // Prefer the Lua error value over the Java message.
        fail(error.getValue() == null ? String.valueOf(error.getMessage()) : error.getValue().toString());
    }

    private void fail(String message) {
        end(Status.FAILED, message, true);
    }

    /**
     * Status is set first, so runnerChanged() no longer sees the runner as alive.
     */
    private void end(Status newStatus, String message, boolean error) {
        status = newStatus;
        libraries.close();
        box.print(message, error);
        box.runnerChanged();
    }

    // EngineController

    @Override
    public String describe() {
        return "Script Box at " + box.getBlockPos().getX() + " " + box.getBlockPos().getY() + " " + box.getBlockPos().getZ();
    }

    @Override
    public boolean isActive() {
        // Not active once the box is removed, even if the status still says alive.
        return isAlive() && !box.isRemoved();
    }
}
