// Stand-in for Minecraft's GuiGraphicsExtractor: what a screen asks to draw in one frame. Nothing is drawn; each
// text (with its position as given) and each tooltip is kept, so the host can read what a screen shows.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class GuiGraphicsExtractor {
    private final List<Text> texts = new ArrayList<>();
    private final List<List<Component>> tooltips = new ArrayList<>();

    public void blit(RenderPipelines pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight) {
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    public void outline(int x, int y, int width, int height, int color) {
    }

    /** What is drawn next goes on top of what was drawn before. */
    public void nextStratum() {
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        texts.add(new Text(text, x, y));
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        text(font, text.getString(), x, y, color, shadow);
    }

    /** The text with its middle at x. */
    public void centeredText(Font font, Component text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void setTooltipForNextFrame(Component text, int x, int y) {
        tooltips.add(List.of(text));
    }

    public void setComponentTooltipForNextFrame(Font font, List<Component> lines, int x, int y) {
        tooltips.add(List.copyOf(lines));
    }

    /** The texts drawn, in order. */
    public List<Text> texts() {
        return texts;
    }

    /** The tooltips shown, in order, each as its lines. */
    public List<List<Component>> tooltips() {
        return tooltips;
    }

    public record Text(String text, int x, int y) {
    }
}
