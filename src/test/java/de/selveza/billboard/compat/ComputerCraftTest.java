/*
 * Checks the billboard engine as a ComputerCraft peripheral that the host's computers one and two
 * call by method name. Results come back only after server ticks, so call polls the MethodResult
 * once per tick. It treats IllegalStateException as not ready yet and rethrows it after 202 ticks.
 * The tests draw text and an image, read back the messages of LuaExceptions, and check that a
 * claim by one computer refuses the other until the first detaches.
 */
package de.selveza.billboard.compat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.MethodResult;
import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.api.peripheral.PeripheralLookup;
import dan200.computercraft.core.HostComputer;

import de.selveza.billboard.block.Wall20;
import de.selveza.billboard.net.EngineActionPayload.Action;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.core.Direction;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The engine as a ComputerCraft peripheral, called by the host's computers. */
class ComputerCraftTest {
    private final Wall20 world = new Wall20();
    /**
     * The peripheral as seen from the engine's north face.
     */
    private final IPeripheral engine = PeripheralLookup.get().find(world.engine, Direction.NORTH);
    private final HostComputer one = new HostComputer(1, world.host.server);
    private final HostComputer two = new HostComputer(2, world.host.server);

    @AfterEach
    void stop() {
        world.host.server.stop();
    }

    /** Calls the method as the computer and ticks, a millisecond apart, until its result is in. */
    private Object[] call(HostComputer computer, String method, Object... args) throws Exception {
        // Starts the call, then ticks; getResult throws IllegalStateException while the answer is
        // pending.
        MethodResult result = computer.call(engine, method, args);
        for (int tick = 0; ; tick++) {
            world.host.tick(1);
            try {
                return result.getResult();
            } catch (IllegalStateException pending) {
                // The check fails first when tick is 201, so the pending error is rethrown after
                // 202 ticks.
                if (tick > 200) throw pending;
                Thread.sleep(1);
            }
        }
    }

    @Test
    void aComputerWritesTheTextAndDrawsAnImage() throws Exception {
        world.open();
        // Gives the engine a wand whose corners span the wall, so go has a place to draw.
        world.shiftClickIn(Wall20.wand(Wall20.FROM, Wall20.TO));
        call(one, "setText", "HI");
        call(one, "setPixel", "minecraft:red_wool");
        assertArrayEquals(new Object[] {true}, call(one, "go"));
        assertTrue(world.showsAtStart("HI", 1));

        BufferedImage image = new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // ISO-8859-1 maps each byte to exactly one character from 0 to 255, so the PNG bytes pass
        // through a Lua string unchanged.
        String bytes = new String(png.toByteArray(), StandardCharsets.ISO_8859_1);
        // The options table asks for the image to be stretched over the wall.
        assertArrayEquals(new Object[] {true}, call(one, "drawImage", bytes, Map.of("fit", "stretch")));
        assertTrue(world.engine.isShowingPicture());
    }

    @Test
    void badValuesRaiseLuaErrors() {
        // Speed 11 is one over the allowed 1 to 10.
        assertEquals("Speed must be 1 to 10", assertThrows(LuaException.class, () -> call(one, "setSpeed", 11)).getMessage());
        // Sixty-five characters is one over the 64 that fit.
        assertEquals("Text is longer than 64 characters",
                assertThrows(LuaException.class, () -> call(one, "setText", "x".repeat(65))).getMessage());
        assertEquals("Not an image file (PNG, JPEG, GIF or BMP expected)",
                assertThrows(LuaException.class, () -> call(one, "drawImage", "not a png")).getMessage());
    }

    @Test
    void aClaimRefusesOthersUntilItsComputerDetaches() throws Exception {
        world.ready();
        // Computer one claims the engine, so computer two's call is refused with one's number.
        assertArrayEquals(new Object[] {true}, call(one, "claim"));
        assertEquals("engine is claimed by computer #1",
                assertThrows(LuaException.class, () -> call(two, "setText", "HI")).getMessage());
        // A player pressing GO is refused too, and the chat names the holding computer.
        world.send(Action.GO, "HI", 5, 1);
        assertEquals("The engine is held by computer #1", world.host.player.chat().getLast().getString());

        // Detaching computer one through the peripheral on the up face also ends its claim.
        PeripheralLookup.get().find(world.engine, Direction.UP).detach(one);
        assertArrayEquals(new Object[] {false}, call(two, "isClaimed"));
        world.send(Action.GO, "HI", 5, 1);
        // After that, the player's GO shows the text.
        assertTrue(world.showsAtStart("HI", 1));
    }
}
