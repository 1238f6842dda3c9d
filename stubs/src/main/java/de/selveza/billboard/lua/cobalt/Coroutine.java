// Stand-in for the mod's Cobalt Lua VM (its coroutines): a Lua coroutine on a virtual thread of its own.
package de.selveza.billboard.lua.cobalt;

import java.util.concurrent.Semaphore;

/**
 * A coroutine of a LuaState. Its function runs on a virtual thread of its own, and only one coroutine
 * of a state runs at a time: control passes between them through their wake semaphores. The root
 * stands for the Java caller of LuaThread.run and has no thread of its own. Parked threads are held by
 * nothing but the state, so a dropped state is collected together with them.
 */
final class Coroutine extends org.luaj.vm2.LuaThread {
    final LuaState owner;
    final Semaphore wake = new Semaphore(0);
    private Coroutine resumer;
    /** What this coroutine gets on waking: resume arguments, or what the coroutine it resumed yielded or returned. */
    private org.luaj.vm2.Varargs values;
    /** Or the error that ended the coroutine it resumed. */
    private Throwable failure;

    /** The root. */
    Coroutine(LuaState owner) {
        super(owner.luaj);
        this.owner = owner;
        errorfunc = owner.positioner;
        state.status = STATUS_RUNNING;
    }

    Coroutine(LuaState owner, org.luaj.vm2.LuaValue function) {
        super(owner.luaj, function);
        this.owner = owner;
        errorfunc = owner.positioner;
    }

    /**
     * Runs this coroutine for the running one until it yields (returns those values), ends (returns
     * its results) or fails (throws the error). Null if the program was suspended meanwhile; only the
     * root sees that.
     */
    org.luaj.vm2.Varargs resumeWith(org.luaj.vm2.Varargs args) {
        int status = state.status;
        if (status > STATUS_SUSPENDED) {
            throw new org.luaj.vm2.LuaError("cannot resume " + (status == STATUS_DEAD ? "dead" : "non-suspended") + " coroutine");
        }
        Coroutine from = (Coroutine) globals.running;
        from.state.status = STATUS_NORMAL;
        resumer = from;
        values = args;
        globals.running = this;
        state.status = STATUS_RUNNING;
        if (status == STATUS_INITIAL) {
            owner.threads.execute(this::body);
        } else {
            wake.release();
        }
        return from.await();
    }

    /** Lets this coroutine, parked by SUSPEND, carry on; then waits like resumeWith. */
    org.luaj.vm2.Varargs carryOn() {
        owner.paused = null;
        wake.release();
        return owner.root.await();
    }

    /** Hands args to the resumer and parks until resumed again; returns the resume arguments. */
    org.luaj.vm2.Varargs yield(org.luaj.vm2.Varargs args) {
        if (resumer == null) {
            throw new org.luaj.vm2.LuaError("attempt to yield from outside a coroutine");
        }
        state.status = STATUS_SUSPENDED;
        handBack(args, null);
        return await();
    }

    private void body() {
        org.luaj.vm2.Varargs result = NONE;
        Throwable error = null;
        try {
            result = ScopedValue.where(LuaState.CURRENT, owner).call(() -> state.function.invoke(values));
        } catch (Throwable t) {
            error = t;
        }
        state.status = STATUS_DEAD;
        handBack(result, error);
    }

    private void handBack(org.luaj.vm2.Varargs result, Throwable error) {
        resumer.values = result;
        resumer.failure = error;
        globals.running = resumer;
        resumer.state.status = STATUS_RUNNING;
        resumer.wake.release();
    }

    private org.luaj.vm2.Varargs await() {
        wake.acquireUninterruptibly();
        if (owner.paused != null) {
            return null;
        }
        Throwable error = failure;
        failure = null;
        if (error instanceof Error e) {
            throw e;
        }
        if (error != null) {
            throw (RuntimeException) error;
        }
        return values;
    }
}
