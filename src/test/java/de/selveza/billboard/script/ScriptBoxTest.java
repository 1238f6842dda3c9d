/*
 * Checks the Script Box on a running server: who owns a placed box, where uploads are stored, and
 * how Lua programs drive the engine and print into the box's lines. It also covers the limits on
 * busy loops, engine claims, the os and textutils results, upload refusals, the owner and operator
 * rules, the billboard script command, and switching scripts off. Programs run off the server
 * thread, so their output is awaited with Box.tickUntil. Messages that come straight from an
 * upload or an action are read at once with lastLine. Settings come from Host.configure, which
 * each test's stop calls again with no settings.
 */
package de.selveza.billboard.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selveza.billboard.Host;
import de.selveza.billboard.client.ScriptBoxScreen;
import de.selveza.billboard.menu.ScriptBoxMenu;
import de.selveza.billboard.net.EngineActionPayload.Action;
import de.selveza.billboard.net.ScriptBoxActionPayload;
import de.selveza.billboard.net.ScriptUploadPayload;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The Script Box, its Lua programs and the script command. */
class ScriptBoxTest {
    /**
     * Each test gets a box placed by the host player north of a ready engine.
     */
    private final Box world = new Box();

    @AfterEach
    void stop() {
        world.host.server.stop();
        Host.configure();
    }

    @Test
    void placedBoxRunsAnUploadedProgramThatDrivesTheEngine() throws Exception {
        // Whoever placed the box owns it.
        assertEquals(world.host.player.getUUID(), world.box.owner());
        Path folder = world.box.folder(world.host.server);
        // The box's folder lies under billboard/scripts in the world's root.
        assertTrue(folder.startsWith(world.host.server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT)
                .resolve("billboard/scripts")));
        // Opening with an empty hand gives the menu on the server and the screen on the client.
        world.open(world.host.player);
        assertInstanceOf(ScriptBoxMenu.class, world.host.player.containerMenu);
        assertInstanceOf(ScriptBoxScreen.class, Minecraft.getInstance().gui.screen());

        // Sets text and pixel, prints go's result, sleeps half a second, then prints the clock.
        world.run("""
                engine.setText("HI")
                engine.setPixel("minecraft:red_wool")
                print(engine.go())
                sleep(0.5)
                print("done", os.clock())
                """);
        // The upload and the start are logged at once, before the program prints anything.
        assertEquals(List.of("Got main.lua (1 KB).", "Started main.lua."), world.lines().subList(0, 2));
        assertTrue(Files.exists(folder.resolve("main.lua")));
        // go's result is printed as "true".
        assertTrue(world.tickUntil("true", 200));
        assertTrue(world.showsAtStart("HI", 1));
        assertEquals(ScriptState.RUNNING, world.state());
        assertTrue(world.tickUntil("Program ended.", 200));
        // sleep(0.5) is 10 ticks; os.clock counts from the start, so at least 0.55 seconds have passed.
        String done = world.lines().stream().filter(l -> l.startsWith("done ")).findFirst().orElseThrow();
        // Cuts off "done " and reads the clock value.
        assertTrue(Double.parseDouble(done.substring(5)) >= 0.55, done);
        // Once the program ends, the block's state is STOPPED and the status reads Ended.
        assertEquals(ScriptState.STOPPED, world.state());
        assertEquals("Ended", world.box.statusText());
        GuiGraphicsExtractor drawn = new GuiGraphicsExtractor();
        Minecraft.getInstance().gui.screen().extract(drawn, 0, 0, 0);
        assertTrue(drawn.texts().stream().anyMatch(t -> t.text().equals("Program ended.")), "the open screen got the state");
    }

    @Test
    void errorsEndTheProgramInRed() {
        world.run("x = = 1");
        assertTrue(world.box.lines().getLast().error());
        assertTrue(world.lastLine().contains("main.lua:1:"), world.lastLine());
        assertEquals(ScriptState.ERROR, world.state());

        world.run("local a = 1\nlocal b = 2\nerror(\"boom\")");
        assertTrue(world.tickUntil("main.lua:3: boom", 200));
        assertTrue(world.box.lines().getLast().error());
        assertEquals(ScriptState.ERROR, world.state());

        // Errors from engine calls reach the program as Lua errors carrying the engine's message.
        world.run("engine.setSpeed(11)");
        assertTrue(world.tickUntil("main.lua:1: Speed must be 1 to 10", 200));
    }

    @Test
    void endlessLoopsAreSuspendedEachSliceAndStopped() {
        // A program that runs one second without sleeping is stopped.
        Host.configure("script_max_busy_seconds=1");
        // A coroutine spins for 0.1 seconds and returns "resumed", then the program loops forever.
        world.run("""
                local co = coroutine.create(function() local start = os.clock() while os.clock() < start + 0.1 do end return "resumed" end)
                print(select(2, coroutine.resume(co)))
                while true do end
                """);
        // After a tick the box is still RUNNING: the slice was suspended, not ended.
        world.host.tick(1);
        assertEquals(ScriptState.RUNNING, world.state());
        assertTrue(world.tickUntil("resumed", 10), "a slice suspended inside the program's own coroutine carries on next tick");
        // With 20 ticks a second, 30 ticks leave room for the one-second limit.
        assertTrue(world.tickUntil("Too long without sleep(). Stopped after 1 seconds.", 30));
        assertEquals(ScriptState.ERROR, world.state());

        Host.configure("script_too_busy_seconds=5");
        // Each round spins for 10 milliseconds of UTC time, then yields with sleep(0), so the
        // no-sleep limit is never reached but the box stays busy.
        world.run("""
                while true do
                  local start = os.epoch("utc")
                  while os.epoch("utc") < start + 10 do end
                  sleep(0)
                end
                """);
        // 400 ticks is 20 seconds, room for the five-second limit.
        assertTrue(world.tickUntil("Too busy: used its whole time for 5 seconds. Please sleep() longer.", 400));
        assertEquals(ScriptState.ERROR, world.state());
    }

    @Test
    void aClaimHoldsTheEngineUntilTheProgramEnds() {
        // The program claims the engine, holds it for a second, then prints whether it is still
        // claimed.
        world.run("print(engine.claim())\nsleep(1)\nprint(engine.isClaimed())");
        assertTrue(world.tickUntil("true", 200));
        // The player reopens the engine screen and tries GO while the program holds the claim.
        world.host.player.closeContainer();
        world.open();
        world.send(Action.GO, "HI", 5, 1);
        // The refusal names the holder by the box's position.
        assertEquals("The engine is held by Script Box at 0 64 -1", world.host.player.chat().getLast().getString());
        assertTrue(world.tickUntil("Program ended.", 200));
        // isClaimed prints true together with the holder's name.
        assertTrue(world.lines().contains("true Script Box at 0 64 -1"));
        // When the program ends, the engine has no controller left.
        assertNull(world.engine.controller());
    }

    @Test
    void osAndTextutilsGiveTheirResults() {
        world.run("""
                print(os.date("!%Y-%m-%d %H:%M:%S %a", 86400 * 365))
                print(os.date("!*t", 0).wday, os.time("ingame"), os.day("ingame"))
                print(textutils.formatTime(13.5), textutils.formatTime(0.25, true), textutils.formatTime(0.75))
                """);
        assertTrue(world.tickUntil("Program ended.", 200));
        // Index 2 is the first printed line, after the upload and start lines; 86400 × 365 seconds
        // is 365 days, and since 1970 had 365 days that lands on 1971-01-01, a Friday.
        assertEquals("1971-01-01 00:00:00 Fri", world.lines().get(2));
        // 1 January 1970 was a Thursday, wday 5 when Sunday is 1; the in-game time starts with
        // 6.00 and the in-game day is 1.
        assertTrue(world.lines().get(3).matches("5 6\\.00\\d+ 1"), world.lines().get(3));
        // 13.5 hours is 1:30 PM, 0.25 in 24-hour form is 0:15, and 0.75 is 12:45 AM.
        assertEquals("1:30 PM 0:15 12:45 AM", world.lines().get(4));
    }

    @Test
    void uploadsAreRefusedWithTheirReason() {
        var player = world.host.player;
        // The space in the name is refused.
        world.upload(player, "a b.lua", new byte[10]);
        assertEquals("a b.lua: please use only letters, digits, _ - and . in file names.", world.lastLine());
        // Only .lua files and the four image kinds are accepted.
        world.upload(player, "notes.txt", new byte[10]);
        assertEquals("notes.txt: only one .lua file and images (.png, .jpg, .gif, .bmp) go into a Script Box.", world.lastLine());
        // One byte over 64 KB is refused.
        world.upload(player, "big.lua", new byte[64 * 1024 + 1]);
        assertEquals("big.lua is larger than 64 KB.", world.lastLine());
        // 0xff can never occur in UTF-8, so the file is refused as not being text.
        world.upload(player, "bad.lua", new byte[] {'x', (byte) 0xff});
        assertEquals("bad.lua is not a text file in UTF-8.", world.lastLine());
        // Images are checked off the server thread, so this message is awaited.
        world.upload(player, "pic.png", new byte[] {1, 2, 3});
        assertTrue(world.tickUntil("pic.png: Not an image file (PNG, JPEG, GIF or BMP expected)", 200));

        // Two bytes are announced but three arrive in the first chunk.
        ServerPlayNetworking.deliver(player, new ScriptUploadPayload("more.lua", 2, 0, "abc".getBytes(StandardCharsets.UTF_8)));
        assertEquals("more.lua: more data than announced, dropped.", world.lastLine());
        // The second chunk starts at 40,000 rather than right after the first, and no gap.lua is
        // written.
        ServerPlayNetworking.deliver(player, new ScriptUploadPayload("gap.lua", 60_000, 0, new byte[ScriptUploadPayload.CHUNK]));
        ServerPlayNetworking.deliver(player, new ScriptUploadPayload("gap.lua", 60_000, 40_000, new byte[20_000]));
        assertFalse(Files.exists(world.box.folder(world.host.server).resolve("gap.lua")));

        // With zero images allowed, even the first image is refused.
        Host.configure("script_max_images=0");
        world.upload(player, "one.png", new byte[10]);
        assertEquals("This box already holds 0 images, the most allowed. Remove one first.", world.lastLine());
    }

    @Test
    void onlyOwnersAndOperatorsMayEdit() {
        // A non-operator who does not own the box is refused, and the refusal is marked as an
        // error.
        ServerPlayer other = world.host.server.addPlayer("Other", false);
        world.upload(other, "main.lua", "print(1)".getBytes(StandardCharsets.UTF_8));
        assertEquals("Other may not change this Script Box; only its owner and operators may.", world.lastLine());
        assertTrue(world.box.lines().getLast().error());
        // Stop from that player does not stop the program either.
        ServerPlayNetworking.deliver(other, new ScriptBoxActionPayload(ScriptBoxActionPayload.Action.STOP, ""));
        assertFalse(world.lastLine().equals("Stopped."));

        ServerPlayer owner = world.host.server.addPlayer("Owner", false);
        // placedBy makes the new player the owner.
        world.box.placedBy(owner.getUUID());
        world.open(world.host.player);
        world.upload(owner, "main.lua", "print(1)".getBytes(StandardCharsets.UTF_8));
        // The new owner may upload, and the box starts the program.
        assertEquals("Started main.lua.", world.lastLine());
        // With scripts_ops_only set, even the owner is refused.
        Host.configure("scripts_ops_only=true");
        ServerPlayNetworking.deliver(owner, new ScriptBoxActionPayload(ScriptBoxActionPayload.Action.DELETE, "main.lua"));
        assertEquals("Owner may not change this Script Box; only its owner (server: operators only) may.", world.lastLine());
        // The host player's delete still goes through.
        ServerPlayNetworking.deliver(world.host.player, new ScriptBoxActionPayload(ScriptBoxActionPayload.Action.DELETE, "main.lua"));
        assertEquals("Removed main.lua.", world.lastLine());
    }

    @Test
    void scriptCommandReportsRestartsAndStops() {
        world.run("error(\"boom\")");
        assertTrue(world.tickUntil("main.lua:1: boom", 200));
        CommandSourceStack console = world.host.server.createCommandSourceStack();
        // The command returns 1 when it finds a box at that position.
        assertEquals(1, world.host.server.getCommands().performPrefixedCommand(console, "billboard script 0 64 -1 status"));
        List<Component> replies = console.replies();
        // The replies give the state, then the folder, and end with the last line, in red because
        // it is an error.
        assertEquals("Script Box: Error", replies.get(0).getString());
        assertEquals(world.box.folder(world.host.server).toString(), replies.get(1).getString());
        assertEquals("main.lua:1: boom", replies.getLast().getString());
        assertEquals(net.minecraft.ChatFormatting.RED, replies.getLast().getColor());

        // Stop and restart each answer with the box's new state.
        world.host.server.getCommands().performPrefixedCommand(console, "billboard script 0 64 -1 stop");
        assertEquals("Script Box: Stopped", console.replies().getLast().getString());
        world.host.server.getCommands().performPrefixedCommand(console, "billboard script 0 64 -1 restart");
        assertEquals("Script Box: Running", console.replies().getLast().getString());
        // The command returns 0 when no box stands at that position.
        assertEquals(0, world.host.server.getCommands().performPrefixedCommand(console, "billboard script 5 5 5 status"));
        assertEquals("No Script Box at 5 5 5", console.replies().getLast().getString());
    }

    @Test
    void switchedOffScriptsDoNotStartAndBreakingTheBoxDeletesItsFolder() {
        world.run("print(1)");
        Path folder = world.box.folder(world.host.server);
        Host.configure("scripts_enabled=false");
        // With scripts off, a restart is refused with the setting's name.
        ServerPlayNetworking.deliver(world.host.player, new ScriptBoxActionPayload(ScriptBoxActionPayload.Action.RESTART, ""));
        assertEquals("Script Boxes are switched off on this server (scripts_enabled in billboard.properties).", world.lastLine());
        // Breaking the box also removes its folder from disk.
        assertTrue(world.host.player.destroyBlock(Box.POS));
        assertFalse(Files.exists(folder));
    }
}
