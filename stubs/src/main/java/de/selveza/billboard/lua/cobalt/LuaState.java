// Stand-in for the mod's Cobalt Lua VM (LuaState): hands the language to LuaJ.
package de.selveza.billboard.lua.cobalt;

import de.selveza.billboard.lua.cobalt.function.LuaFunction;
import de.selveza.billboard.lua.cobalt.function.RegisteredFunction;
import de.selveza.billboard.lua.cobalt.interrupt.InterruptAction;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import org.luaj.vm2.Globals;
import org.luaj.vm2.compiler.LuaC;
import org.luaj.vm2.lib.DebugLib;
import org.luaj.vm2.lib.VarArgFunction;

import static org.luaj.vm2.LuaValue.*;

/**
 * A Lua machine on LuaJ. Its coroutines run on virtual threads (see Coroutine). A debug hook, hidden
 * from scripts, asks the interrupt handler at the next instruction after interrupt(), and on SUSPEND
 * parks the running coroutine until the next LuaThread.run.
 */
public final class LuaState {
    /** The state whose Lua code runs on this thread, for host functions. */
    static final ScopedValue<LuaState> CURRENT = ScopedValue.newInstance();

    final Globals luaj = new Globals();
    final ExecutorService threads = Executors.newThreadPerTaskExecutor(Thread.ofVirtual().name("Lua coroutine").factory());
    private final LuaTable globals = new LuaTable(luaj);
    private final Supplier<InterruptAction> interruptHandler;
    private final BiConsumer<Throwable, Supplier<String>> errorReporter;
    private final org.luaj.vm2.LuaValue getinfo;
    /**
     * Every coroutine's error function: LuaJ hands it "source:line message" for the errors it raises
     * itself, and it gives Lua's "chunk:line: message".
     */
    final org.luaj.vm2.LuaValue positioner;
    /** Stands for the Java caller of LuaThread.run. */
    final Coroutine root;
    private final LuaThread mainThread;
    private volatile boolean interrupted;
    /** True while LuaThread.run waits: only then can a coroutine be suspended. */
    boolean driven;
    /** The coroutine parked by SUSPEND, until LuaThread.run carries it on. */
    Coroutine paused;
    /** This state's string library, where its strings find their methods. */
    private org.luaj.vm2.LuaValue strings;

    private LuaState(Builder builder) {
        interruptHandler = builder.interruptHandler;
        errorReporter = builder.errorReporter;
        LuaC.install(luaj);
        org.luaj.vm2.LoadState.install(luaj);
        // The debug library serves the hook and getinfo only: scripts see neither it nor the package
        // table it registers in.
        luaj.set("package", tableOf(new org.luaj.vm2.LuaValue[] {valueOf("loaded"), tableOf()}));
        luaj.load(new DebugLib() {
            @Override
            public void onInstruction(int pc, org.luaj.vm2.Varargs v, int top) {
                super.onInstruction(pc, v, top);
                if (interrupted && driven) {
                    interrupted = false;
                    checkInterrupt();
                }
            }
        });
        getinfo = luaj.get("debug").get("getinfo");
        luaj.set("debug", NIL);
        luaj.set("package", NIL);
        positioner = function(message -> {
            String text = message.arg1().tojstring(), source = getinfo.call(ONE, valueOf("S")).get("source") + ":";
            return text.startsWith(source) ? valueOf(where(1) + text.substring(text.indexOf(' ', source.length()) + 1)) : message;
        });
        luaj.running = root = new Coroutine(this);
        mainThread = new LuaThread(root);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Supplier<InterruptAction> interruptHandler;
        private BiConsumer<Throwable, Supplier<String>> errorReporter = (error, message) -> { };

        /** Asked at the next instruction after interrupt(). */
        public Builder interruptHandler(Supplier<InterruptAction> handler) {
            interruptHandler = handler;
            return this;
        }

        /** Told of Java exceptions that host functions throw into Lua, where they become Lua errors. */
        public Builder errorReporter(BiConsumer<Throwable, Supplier<String>> reporter) {
            errorReporter = reporter;
            return this;
        }

        public LuaState build() {
            return new LuaState(this);
        }
    }

    public LuaTable globals() {
        return globals;
    }

    /** Makes the running Lua code ask the interrupt handler at its next instruction; callable from any thread. */
    public void interrupt() {
        interrupted = true;
    }

    /** The coroutine that runs or was suspended, or the main thread. */
    public LuaThread getCurrentThread() {
        return luaj.running == root ? mainThread : new LuaThread((Coroutine) luaj.running);
    }

    /** The thread of the Java code that runs coroutines: it is current whenever none runs. */
    public LuaThread getMainThread() {
        return mainThread;
    }

    private void checkInterrupt() {
        if (interruptHandler.get() == InterruptAction.SUSPEND) {
            Coroutine running = (Coroutine) luaj.running;
            paused = running;
            root.wake.release();
            running.wake.acquireUninterruptibly();
        }
    }

    /** Host plumbing for RegisteredFunction: a Lua function that calls body for the state whose code calls it. */
    public static LuaFunction function(RegisteredFunction.Body body) {
        return new LuaFunction(function(args -> {
            LuaState state = CURRENT.get();
            try {
                return body.invoke(state, Varargs.of(args)).luaj();
            } catch (LuaError e) {
                throw state.raise(e.luajValue(), e.level);
            } catch (RuntimeException e) {
                if (!(e instanceof org.luaj.vm2.LuaError)) {
                    state.errorReporter.accept(e, () -> "Java error in a Lua function: " + e);
                }
                throw e;
            }
        }));
    }

    /**
     * Host plumbing for CoreLibraries: puts in what LuaJ's libraries cannot do here. error and
     * xpcall (errors positioned by level), the coroutine library (coroutines on virtual threads), and
     * string methods from the string library of the state whose code runs (LuaJ has one metatable for
     * the strings of all states), so a program's own string functions are its methods and no other's.
     */
    public void openVmLibraries() {
        strings = luaj.get("string");
        org.luaj.vm2.LuaString.s_metatable = tableOf(new org.luaj.vm2.LuaValue[] {
            INDEX, function(args -> CURRENT.get().strings.get(args.arg(2))), METATABLE, FALSE});
        luaj.set("error", function(args -> {
            throw raise(args.arg1(), args.optint(2, 1));
        }));
        luaj.set("xpcall", function(args -> {
            try {
                return varargsOf(TRUE, args.arg1().invoke(args.subargs(3)));
            } catch (org.luaj.vm2.LuaError e) {
                return varargsOf(FALSE, args.arg(2).call(e.getMessageObject()));
            }
        }));
        org.luaj.vm2.LuaTable coroutine = new org.luaj.vm2.LuaTable();
        coroutine.set("create", function(args -> new Coroutine(this, args.checkfunction(1))));
        coroutine.set("resume", function(args -> {
            Coroutine thread = (Coroutine) args.checkthread(1);
            try {
                return varargsOf(TRUE, thread.resumeWith(args.subargs(2)));
            } catch (org.luaj.vm2.LuaError e) {
                return varargsOf(FALSE, e.getMessageObject());
            }
        }));
        coroutine.set("yield", function(args -> ((Coroutine) luaj.running).yield(args)));
        coroutine.set("status", function(args -> valueOf(args.checkthread(1).getStatus())));
        coroutine.set("running", function(args -> varargsOf(luaj.running, valueOf(luaj.running == root))));
        coroutine.set("wrap", function(args -> function(new Coroutine(this, args.checkfunction(1))::resumeWith)));
        luaj.set("coroutine", coroutine);
    }

    private static org.luaj.vm2.LuaFunction function(UnaryOperator<org.luaj.vm2.Varargs> body) {
        return new VarArgFunction() {
            @Override
            public org.luaj.vm2.Varargs invoke(org.luaj.vm2.Varargs args) {
                return body.apply(args);
            }
        };
    }

    /** The LuaJ error that raises value as Lua's error(value, level) does: a string gets the position of that level. */
    private org.luaj.vm2.LuaError raise(org.luaj.vm2.LuaValue value, int level) {
        return new Raised(level > 0 && value.type() == TSTRING ? valueOf(where(level) + value.tojstring()) : value);
    }

    /** "chunk:line: " of the Lua function at level of the running coroutine's stack (1 the innermost), or "". */
    private String where(int level) {
        org.luaj.vm2.LuaValue info = getinfo.call(valueOf(level), valueOf("Sl"));
        return info.istable() && info.get("currentline").toint() > 0 ? info.get("short_src") + ":" + info.get("currentline") + ": " : "";
    }

    /** A LuaJ error with its final message: LuaJ adds no position or traceback to it. */
    private static final class Raised extends org.luaj.vm2.LuaError {
        Raised(org.luaj.vm2.LuaValue value) {
            super(value);
            traceback = value.tojstring();
        }
    }
}
