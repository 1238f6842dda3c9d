package de.selveza.billboard.compat;

import static org.junit.jupiter.api.Assertions.*;

import de.selveza.billboard.block.Wall20;
import de.selveza.billboard.net.EngineActionPayload.Action;

import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.MethodResult;
import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.api.peripheral.PeripheralLookup;
import dan200.computercraft.core.HostComputer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import javax.imageio.ImageIO;

import net.minecraft.core.Direction;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ComputerCraftTest {
    private final Wall20 world = new Wall20();
    private final IPeripheral engine = PeripheralLookup.get().find(world.engine, Direction.NORTH);
    private final HostComputer one = new HostComputer(1, world.host.server), two = new HostComputer(2, world.host.server);

    @AfterEach
    void stop() {
        world.host.server.stop();
    }

    private Object[] call(HostComputer c, String name, Object... args) throws Exception {
        MethodResult r = c.call(engine, name, args);
        for (int i = 0; ; i++) {
            world.host.tick(1);
            try {
                return r.getResult();
            } catch (IllegalStateException e) {
                if (i > 200) throw e;
                Thread.sleep(1);
            }
        }
    }

    private static String png() throws Exception {
        BufferedImage image = new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, 0xff0000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    @Test
    void probe() throws Exception {
        world.ready();
        for (Object[] c : new Object[][]{{"setText", "HI"}, {"getText"}, {"setSpeed", 10}, {"getSpeed"}, {"setSize", 1}, {"getSize"},
                {"setPixel", "minecraft:red_wool"}, {"getPixel"}, {"go"}, {"isRunning"}, {"isShowing"}, {"stop"}, {"go", 5}, {"show", "HI"},
                {"runOff"}, {"isRunningOff"}, {"restore"}, {"getWallSize"}, {"drawPixels", 1, 1, 1, 1, "\u00ff\u0000\u0000"},
                {"isPainting"}, {"isShowingPicture"}, {"play"}, {"drawImage", png(), Map.of("fit", "stretch", "dither", true)},
                {"isShowingPicture"}, {"claim"}, {"isClaimed"}, {"release"}, {"isClaimed"}}) {
            Object[] r;
            try {
                r = call(one, (String) c[0], Arrays.copyOfRange(c, 1, c.length));
                System.out.println(c[0] + " -> " + Arrays.toString(r));
            } catch (Exception e) {
                System.out.println(c[0] + " !! " + e);
            }
        }
        System.out.println(call(one, "claim")[0]);
        try { call(two, "setText", "X"); } catch (LuaException e) { System.out.println("two: " + e.getMessage()); }
        world.send(Action.GO, "HI", 5, 1);
        System.out.println(world.host.player.chat().getLast().getString());
        engine.detach(one);
        System.out.println("after detach " + Arrays.toString(call(two, "isClaimed")));
        PeripheralLookup.get().find(world.engine, Direction.UP).detach(one);
        try { call(one, "drawImage", "junk"); } catch (LuaException e) { System.out.println("junk: " + e.getMessage()); }
        world.send(Action.GO, "HI", 5, 1);
        System.out.println("menu after detach: " + world.host.player.chat().getLast().getString());
        String png = png();
        for (Object[] a : new Object[][]{{png.substring(0, 40)}, {png.substring(0, 8)}, {""}, {png, Map.of("fit", "bogus")}, {png, "x"}, {5}, {png, Map.of("fit", 3)}}) {
            try { System.out.println("img: " + Arrays.toString(call(one, "drawImage", a))); } catch (Exception e) { System.out.println("img: " + e); }
        }
        System.out.println("img ok " + Arrays.toString(call(one, "drawImage", png, Map.of("fit", "stretch"))));
        world.host.tick(3);
        for (int y = 0; y < 9; y++) { StringBuilder b = new StringBuilder("row "); for (int x = 0; x < 20; x++) b.append(world.host.level.getBlockState(world.wall.pixel(x, y)).getBlock().toString().charAt(0)); System.out.println(b); }
        System.out.println(world.host.level.getBlockState(world.wall.pixel(0, 0)).getBlock() + " " + world.host.level.getBlockState(world.wall.pixel(19, 8)).getBlock());
        try { call(one, "setSpeed", 11); } catch (LuaException e) { System.out.println("speed: " + e.getMessage()); }
        try { call(one, "setText", "x".repeat(65)); } catch (LuaException e) { System.out.println("text: " + e.getMessage()); }
    }
}
