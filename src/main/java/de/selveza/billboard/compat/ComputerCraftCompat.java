/*
 * Registers a Lua peripheral for each billboard engine block entity so ComputerCraft computers can
 * drive it. Each Lua call builds a fresh EngineControl that pairs the engine with a Computer
 * wrapper for the caller, forwards the call, and rethrows any EngineControl.Failure as a
 * LuaException so the script sees the same message as a Lua error. All Lua functions except
 * drawImage are flagged to run on the server thread. drawImage reads and decodes its input on the
 * calling thread and schedules only the display step onto the main thread. When a computer
 * detaches, the engine's release is called with that computer as the controller.
 */
package de.selveza.billboard.compat;

import dan200.computercraft.api.lua.IArguments;
import dan200.computercraft.api.lua.ILuaContext;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.LuaFunction;
import dan200.computercraft.api.lua.MethodResult;
import dan200.computercraft.api.peripheral.IComputerAccess;
import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.api.peripheral.PeripheralLookup;

import de.selveza.billboard.ModBlockEntities;
import de.selveza.billboard.block.BillboardEngineBlockEntity;
import de.selveza.billboard.block.EngineControl;
import de.selveza.billboard.block.EngineController;
import de.selveza.billboard.wall.Picture;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Optional;

/**
 * ComputerCraft integration. Exposes the engine as a {@code billboard_engine} peripheral backed by
 * {@link EngineControl}, so a computer can control it the same way a player can.
 */
public final class ComputerCraftCompat {
    private ComputerCraftCompat() {}

    public static void initialize() {
        // The lambda ignores the direction, so the engine offers the peripheral on every side.
        // Each lookup builds a new EnginePeripheral, which is why equals compares the engines
        // instead of the peripheral objects.
        PeripheralLookup.get().registerForBlockEntity(
                (engine, direction) -> new EnginePeripheral(engine), ModBlockEntities.BILLBOARD_ENGINE);
    }

    /** A computer as the thing that holds or issues a command. */
    private record Computer(IComputerAccess access) implements EngineController {
        /**
         * Yields text such as "computer #3" for the computer whose ID is 3.
         */
        @Override public String describe() { return "computer #" + access.getID(); }
        /**
         * Reports true unconditionally; nothing here checks whether the computer is still running.
         */
        @Override public boolean isActive() { return true; }
    }

    /** The Lua surface. All methods except {@code drawImage} run on the server thread. */
    public static final class EnginePeripheral implements IPeripheral {
        /**
         * The block entity this peripheral fronts, also handed out by getTarget. It is the only
         * state the peripheral keeps.
         */
        private final BillboardEngineBlockEntity engine;

        EnginePeripheral(BillboardEngineBlockEntity engine) {
            this.engine = engine;
        }

        @Override public String getType() { return "billboard_engine"; }

        @Override
        public boolean equals(IPeripheral other) {
            // Two peripherals are equal only when they front the very same block entity instance,
            // compared by reference.
            return other instanceof EnginePeripheral p && p.engine == engine;
        }

        @Override
        public Object getTarget() {
            return engine;
        }

        /** Release the engine for a computer that goes away. */
        @Override
        public void detach(IComputerAccess computer) {
            // The wrapper built here is a record, so it equals any other Computer built around the
            // same IComputerAccess object, including those built on each Lua call.
            engine.release(new Computer(computer));
        }

        private EngineControl control(IComputerAccess computer) {
            // A new EngineControl is made on every call, so no per-caller state lives in the
            // peripheral between calls.
            return new EngineControl(engine, new Computer(computer));
        }

        @LuaFunction(mainThread = true)
        public final String getText(IComputerAccess computer) {
            return control(computer).getText();
        }

        @LuaFunction(mainThread = true)
        public final void setText(IComputerAccess computer, String text) throws LuaException {
            // Each setter and action follows the same pattern: an EngineControl.Failure becomes a
            // LuaException carrying the same message, and any other exception passes through
            // untouched.
            try {
                control(computer).setText(text);
            } catch (EngineControl.Failure e) {
                throw new LuaException(e.getMessage());
            }
        }

        @LuaFunction(mainThread = true)
        public final int getSpeed(IComputerAccess computer) {
            return control(computer).getSpeed();
        }

        @LuaFunction(mainThread = true)
        public final void setSpeed(IComputerAccess computer, int speed) throws LuaException {
            try {
                control(computer).setSpeed(speed);
            } catch (EngineControl.Failure e) {
                throw new LuaException(e.getMessage());
            }
        }

        @LuaFunction(mainThread = true)
        public final int getSize(IComputerAccess computer) {
            return control(computer).getSize();
        }

        @LuaFunction(mainThread = true)
        public final void setSize(IComputerAccess computer, int size) throws LuaException {
            try {
                control(computer).setSize(size);
            } catch (EngineControl.Failure e) {
                throw new LuaException(e.getMessage());
            }
        }

        @LuaFunction(mainThread = true)
        public final MethodResult getPixel(IComputerAccess computer) {
            String id = control(computer).getPixel();
            // A null id yields a result with no values, so the Lua caller receives nil instead of
            // a string.
            return id == null ? MethodResult.of() : MethodResult.of(id);
        }

        @LuaFunction(mainThread = true)
        public final void setPixel(IComputerAccess computer, String id) throws LuaException {
            try {
                control(computer).setPixel(id);
            } catch (EngineControl.Failure e) {
                throw new LuaException(e.getMessage());
            }
        }

        @LuaFunction(mainThread = true)
        public final boolean isRunning(IComputerAccess computer) {
            return control(computer).isRunning();
        }

        @LuaFunction(mainThread = true)
        public final boolean isShowing(IComputerAccess computer) {
            return control(computer).isShowing();
        }

        @LuaFunction(mainThread = true)
        public final MethodResult go(IComputerAccess computer, Optional<Integer> column) throws LuaException {
            try {
                // An absent column reaches EngineControl.go as null. For example, go() passes null
                // and go(5) passes 5.
                return MethodResult.of(control(computer).go(column.orElse(null)));
            } catch (EngineControl.Failure e) {
                throw new LuaException(e.getMessage());
            }
        }

        @LuaFunction(mainThread = true)
        public final MethodResult show(IComputerAccess computer, String text) throws LuaException {
            try {
                return MethodResult.of(control(computer).show(text));
            } catch (EngineControl.Failure e) {
                throw new LuaException(e.getMessage());
            }
        }

        @LuaFunction(mainThread = true)
        public final MethodResult runOff(IComputerAccess computer) throws LuaException {
            try {
                return MethodResult.of(control(computer).runOff());
            } catch (EngineControl.Failure e) {
                throw new LuaException(e.getMessage());
            }
        }

        @LuaFunction(mainThread = true)
        public final boolean isRunningOff(IComputerAccess computer) {
            return control(computer).isRunningOff();
        }

        @LuaFunction(mainThread = true)
        public final MethodResult stop(IComputerAccess computer) throws LuaException {
            try {
                return MethodResult.of(control(computer).stop());
            } catch (EngineControl.Failure e) {
                throw new LuaException(e.getMessage());
            }
        }

        @LuaFunction(mainThread = true)
        public final MethodResult restore(IComputerAccess computer) throws LuaException {
            try {
                return MethodResult.of(control(computer).restore());
            } catch (EngineControl.Failure e) {
                throw new LuaException(e.getMessage());
            }
        }

        /**
         * Decode an image file given as raw bytes and show it on the wall. The optional options table
         * accepts {@code dither}, {@code loop} and {@code fit}. Decoding happens off the server thread;
         * showing the picture is scheduled onto it.
         */
        @LuaFunction
        public final MethodResult drawImage(IComputerAccess computer, ILuaContext context, IArguments args)
                throws LuaException {
            // The remaining bytes of the Lua string are copied into an array, so a 1024-byte
            // string gives a 1024-byte array that is independent of the buffer.
            ByteBuffer buffer = args.getBytes(0);
            byte[] data = new byte[buffer.remaining()];
            buffer.get(data);
            // Without a second argument, an empty map is used, so every option falls back to its
            // default below.
            Map<?, ?> options = args.optTable(1, Map.of());
            // Dither is on only when the option is exactly Lua true. A missing key or any other
            // value leaves it off.
            boolean dither = Boolean.TRUE.equals(options.get("dither"));
            // Loop works the other way round: only an explicit false turns it off, so a missing
            // key means looping.
            boolean loop = !Boolean.FALSE.equals(options.get("loop"));

            Picture.Fit fit;
            Picture.Source source;
            // Parsing fit and decoding the image both happen before scheduling. Bad options or
            // unreadable data therefore fail at once on the calling thread, and no main-thread
            // task is queued.
            try {
                fit = EngineControl.fit(options.get("fit"));
                source = Picture.decode(data);
            } catch (EngineControl.Failure | Picture.PictureException e) {
                throw new LuaException(e.getMessage());
            }
            // The MethodResult returned here makes the Lua caller wait until the task has run on
            // the main thread. Whatever showPicture returns becomes the call's result.
            return context.executeMainThreadTask(() -> {
                try {
                    // The EngineControl is created inside the task, so the engine is touched only
                    // on the server thread.
                    return control(computer).showPicture(source, fit, dither, loop);
                } catch (EngineControl.Failure e) {
                    throw new LuaException(e.getMessage());
                }
            });
        }

        /**
         * Paint a {@code width x height} block of raw pixel data with its top-left at {@code (x,y)}.
         */
        @LuaFunction(mainThread = true)
        public final MethodResult drawPixels(IComputerAccess computer, int x, int y, int width, int height,
                                             ByteBuffer data) throws LuaException {
            // The byte count is not checked against width times height here. The full copied array
            // goes to drawPixels as is.
            byte[] bytes = new byte[data.remaining()];
            data.get(bytes);
            try {
                return MethodResult.of(control(computer).drawPixels(x, y, width, height, bytes));
            } catch (EngineControl.Failure e) {
                throw new LuaException(e.getMessage());
            }
        }

        @LuaFunction(mainThread = true)
        public final MethodResult getWallSize(IComputerAccess computer) {
            return MethodResult.of(control(computer).getWallSize());
        }

        @LuaFunction(mainThread = true)
        public final boolean isPainting(IComputerAccess computer) {
            return control(computer).isPainting();
        }

        @LuaFunction(mainThread = true)
        public final boolean isShowingPicture(IComputerAccess computer) {
            return control(computer).isShowingPicture();
        }

        @LuaFunction(mainThread = true)
        public final boolean play(IComputerAccess computer) throws LuaException {
            try {
                // Unlike the other actions, play returns its boolean directly instead of wrapping
                // it in a MethodResult.
                return control(computer).play();
            } catch (EngineControl.Failure e) {
                throw new LuaException(e.getMessage());
            }
        }

        @LuaFunction(mainThread = true)
        public final MethodResult claim(IComputerAccess computer) throws LuaException {
            try {
                return MethodResult.of(control(computer).claim());
            } catch (EngineControl.Failure e) {
                throw new LuaException(e.getMessage());
            }
        }

        @LuaFunction(mainThread = true)
        public final boolean release(IComputerAccess computer) {
            // Release has no failure path, so no exception is translated here.
            return control(computer).release();
        }

        @LuaFunction(mainThread = true)
        public final MethodResult isClaimed(IComputerAccess computer) {
            return MethodResult.of(control(computer).isClaimed());
        }
    }
}
