/*
 * Checks the engine screen by clicking its widgets as a mouse would and reading what one drawn
 * frame holds. The helpers screen, press, draw and texts are static so that ClientTest can reuse
 * them. They all go through the screen Minecraft currently shows, so one must already be open.
 * Each test compares the engine's state after a widget acts with the text the screen draws once a
 * tick has passed, which gives the server's answer time to come back.
 */
package de.selveza.billboard.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selveza.billboard.block.Wall20;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The engine screen's widgets send their payloads and it shows what the server answers. */
class EngineScreenTest {
    /** Widgets in the order the screen adds them. */
    static final int TEXT = 0, SPEED_UP = 2, SIZE_UP = 4, GO = 5, STOP = 6, RESTORE = 7;
    /**
     * A new world for each test method, with its server stopped again after the test.
     */
    private final Wall20 world = new Wall20();

    @AfterEach
    void stop() {
        world.host.server.stop();
    }

    static BillboardEngineScreen screen() {
        // The cast throws ClassCastException if some other screen is open.
        return (BillboardEngineScreen) Minecraft.getInstance().gui.screen();
    }

    static void press(int widget) {
        AbstractWidget w = screen().widgets().get(widget);
        // Clicks one pixel inside the widget's top-left corner with button 0, so the hit lands
        // within its bounds.
        screen().mouseClicked(new MouseButtonEvent(w.getX() + 1, w.getY() + 1, 0), false);
    }

    /** One frame drawn with the mouse at that point. */
    static GuiGraphicsExtractor draw(int mouseX, int mouseY) {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor();
        // Partial tick 0; the frame only records texts and tooltips for the assertions.
        screen().extract(g, mouseX, mouseY, 0);
        return g;
    }

    static List<String> texts() {
        // Draws with the mouse at 0, 0 and keeps only the strings.
        return draw(0, 0).texts().stream().map(GuiGraphicsExtractor.Text::text).toList();
    }

    @Test
    void widgetsSendTheirActionsAndTheScreenShowsTheAnswer() {
        world.ready();
        world.host.tick(1);
        // Hovering at offset (31, 43) brings up a tooltip whose second line explains how to choose
        // the pixel.
        assertEquals("Click with a block to choose the pixel,", draw(screen().leftPos + 31, screen().topPos + 43).tooltips().getLast().get(1).getString());
        // Typing 72 characters leaves 64: "HI" plus 62 of the 70 exclamation marks.
        screen().type("HI" + "!".repeat(70));
        assertTrue(texts().contains("HI" + "!".repeat(62)), "64 characters");
        // Sixty-two backspaces remove every "!" and leave "HI".
        for (int i = 0; i < 62; i++) screen().keyPressed(new KeyEvent(KeyEvent.BACKSPACE));
        // One press each takes speed from its starting 5 (the value the claimed test keeps) to 6,
        // and size to 2.
        press(SPEED_UP);
        press(SIZE_UP);
        // The typed text, the speed and the size have all reached the engine.
        assertEquals("HI", world.engine.text());
        assertEquals(6, world.engine.speed());
        assertEquals(2, world.engine.size());
        press(GO);
        assertTrue(world.showsAtStart("HI", 2));
        // The screen shows the server's answer to GO only after this tick.
        world.host.tick(1);
        // On failure the message prints every drawn text.
        assertTrue(texts().containsAll(List.of("Speed 6", "Size 2", "Running", "Started on a 20 x 9 wall")), texts().toString());
        press(STOP);
        assertFalse(world.engine.isRunning());
        press(RESTORE);
        assertTrue(world.restored());
        assertTrue(texts().contains("Wall restored"));

        // Focuses the text field again, types one more character and closes with Escape; closing
        // the screen sends the text.
        press(TEXT);
        screen().type("!");
        screen().keyPressed(new KeyEvent(KeyEvent.ESCAPE));
        assertEquals("HI!", world.engine.text(), "closing saves");
    }

    @Test
    void aClaimedEngineLocksTheSettingsButNotStopAndRestore() {
        world.ready();
        // The holder claims the engine; after a tick the screen shows the lock.
        world.engine.claim(new Wall20.Holder());
        world.host.tick(1);
        // The loop is inclusive, so it covers widgets 0 through 5, including 1 and 3, which have
        // no constant.
        for (int i = TEXT; i <= GO; i++) assertFalse(screen().widgets().get(i).active, "widget " + i);
        assertTrue(screen().widgets().get(STOP).active && screen().widgets().get(RESTORE).active);
        // These inputs must change nothing: the text stays empty, speed stays 5 and nothing is
        // shown.
        screen().type("X");
        press(SPEED_UP);
        press(GO);
        assertEquals("", world.engine.text());
        assertEquals(5, world.engine.speed());
        assertFalse(world.engine.isShowingAnything());
        assertTrue(texts().contains("Held by a program"));
    }

    @Test
    void aLongStatusIsCutAndWholeInItsTooltip() {
        world.open();
        // Offset (9, 43) is where the wand hint appears.
        assertEquals("Wand: marks the wall", draw(screen().leftPos + 9, screen().topPos + 43).tooltips().getLast().getFirst().getString());
        // GO without a marked wall gives the long status.
        press(GO);
        String whole = "Put a Selector Wand with both corners set into the engine";
        // The cut status is the drawn line ending in "...".
        var line = draw(0, 0).texts().stream().filter(t -> t.text().endsWith("...")).findFirst().orElseThrow();
        // The cut line is a prefix of the whole and at most 160 pixels at 6 per character; the
        // whole has 57 characters, 342 pixels, so it has to be cut.
        assertTrue(whole.startsWith(line.text().replace("...", "")) && line.text().length() * 6 <= 160, line.text());
        // Hovering at that line's height shows the whole sentence in its tooltip.
        var g = draw(screen().leftPos + 8, screen().topPos + line.y());
        assertEquals(whole, g.tooltips().getLast().getFirst().getString());
    }
}
