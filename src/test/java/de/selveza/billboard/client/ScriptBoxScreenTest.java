/*
 * Checks the Script Box screen: it draws the box's lines and files, its buttons act, and files
 * dropped onto it are uploaded or refused. draw and click take offsets from the screen's leftPos
 * and topPos, while press clicks a widget by its index. drop hands paths to onFilesDrop and reads
 * the note back from the tooltip at offset (160, 210). Test files are written into the fresh world
 * directory from Host.newWorld. After each test, stop shuts the server and calls Host.configure
 * again with no settings.
 */
package de.selveza.billboard.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selveza.billboard.Host;
import de.selveza.billboard.script.Box;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import com.mojang.blaze3d.Blaze3D;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The Script Box screen shows the box, its buttons act and dropped files are uploaded. */
class ScriptBoxScreenTest {
    /**
     * Box places a Script Box next to a ready engine.
     */
    private final Box world = new Box();
    /**
     * Dropped files must be real paths, so they are written here.
     */
    private final Path dir = Host.newWorld();

    @AfterEach
    void stop() {
        world.host.server.stop();
        // refusedDropsSendNothing sets script_max_lua_kb through Host.configure; this call with no
        // settings runs after every test.
        Host.configure();
    }

    private static ScriptBoxScreen screen() {
        return (ScriptBoxScreen) Minecraft.getInstance().gui.screen();
    }

    private static GuiGraphicsExtractor draw(int x, int y) {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor();
        // Offsets are relative to the screen, so the same numbers hold wherever the screen sits.
        screen().extract(g, screen().leftPos + x, screen().topPos + y, 0);
        return g;
    }

    private static void click(int x, int y, int button) {
        // Button 1 is used for the right-click on a file row.
        screen().mouseClicked(new MouseButtonEvent(screen().leftPos + x, screen().topPos + y, button), false);
    }

    private static void press(int widget) {
        var w = screen().widgets().get(widget);
        screen().mouseClicked(new MouseButtonEvent(w.getX() + 1, w.getY() + 1, 0), false);
    }

    /** The drop note, read whole from its tooltip. */
    private static String drop(Path... files) {
        screen().onFilesDrop(List.of(files));
        // Offset (160, 210) is where the drop note's tooltip is read.
        return draw(160, 210).tooltips().getLast().getFirst().getString();
    }

    private Path file(String name, int bytes) throws IOException {
        // A comment line pads the file by the given count, then the program prints 1 to 9 and
        // sleeps five seconds so it is still running; 40,000 padding bytes make about 40,043
        // bytes, which the screen shows as 39 KB.
        return Files.writeString(dir.resolve(name), "-- " + "x".repeat(bytes) + "\nfor i = 1, 9 do print(i) end\nsleep(5)");
    }

    @Test
    void droppedFilesAreStoredAndTheScreenShowsAndDrivesTheBox() throws IOException {
        world.open(world.host.player);
        Path picture = dir.resolve("pic.png");
        // A 2 x 2 PNG is far smaller than a kilobyte, yet the box reports it as 1 KB.
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", picture.toFile());
        assertEquals("Sending 2 files", drop(picture, file("main.lua", 40_000)));
        // Waits for the image's confirmation and for the program's last printed number.
        assertTrue(world.tickUntil("Got pic.png (1 KB).", 200) && world.tickUntil("9", 200));
        // One more tick lets the screen receive the box's state before drawing.
        world.host.tick(1);
        List<GuiGraphicsExtractor.Text> drawn = draw(0, 0).texts();
        List<String> texts = drawn.stream().map(GuiGraphicsExtractor.Text::text).toList();
        assertTrue(texts.containsAll(List.of("Running", "main.lua", "39 KB", "pic.png")), texts.toString());
        List<String> lines = world.lines();
        // Texts drawn at x 11 are the log, and they match the box's last seven lines in order.
        assertEquals(lines.subList(lines.size() - 7, lines.size()), drawn.stream().filter(t -> t.x() == 11).map(GuiGraphicsExtractor.Text::text).toList());

        Path folder = world.box.folder(world.host.server);
        // Widget 2 opens the box's folder.
        press(2);
        assertEquals(folder, Blaze3D.openedPaths().getLast());
        // A right-click on the first file row opens that file.
        click(20, 32, 1);
        assertEquals(folder.resolve("main.lua"), Blaze3D.openedPaths().getLast());
        // Widget 4 removes pic.png, widget 1 stops the program and widget 0 starts it again.
        press(4);
        assertEquals("Removed pic.png.", world.lastLine());
        press(1);
        assertEquals("Stopped.", world.lastLine());
        press(0);
        assertEquals("Started main.lua.", world.lastLine());
    }

    @Test
    void refusedDropsSendNothing() throws IOException {
        // Limits .lua files to 1 KB, so a 1024-byte pad plus the program is over the limit.
        Host.configure("script_max_lua_kb=1");
        world.open(world.host.player);
        world.host.tick(1);
        List<String> before = world.lines();
        // Each refusal is reported in the drop note, before anything is sent.
        assertEquals("Drop only one .lua file", drop(file("a.lua", 1), file("b.lua", 1)));
        assertEquals("Too large, not sent: big.lua > 1 KB", drop(file("big.lua", 1024)));
        assertEquals("Ignored: notes.txt", drop(file("notes.txt", 1)));

        // A second player who is not an operator opens the box through its own client.
        ServerPlayer other = world.host.server.addPlayer("Other", false);
        Minecraft.start(other);
        world.open(other);
        // For this player start and stop are inactive, and only those two widgets exist.
        assertFalse(screen().widgets().get(0).active || screen().widgets().get(1).active);
        assertEquals(2, screen().widgets().size(), "no folder and no remove buttons");
        assertEquals("Only the owner and operators may change this box", drop(file("a.lua", 1)));
        world.host.tick(1);
        // None of the refused drops added a line to the box.
        assertEquals(before, world.lines());
    }
}
