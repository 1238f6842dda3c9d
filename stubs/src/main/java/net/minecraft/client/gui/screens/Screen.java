// Stand-in for Minecraft's Screen: a GUI page with widgets and focus that takes keys, typed characters, clicks and
// dropped files from the host; a frame is drawn into a GuiGraphicsExtractor, which only keeps what is drawn.
package net.minecraft.client.gui.screens;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    protected Font font;
    protected int width;
    protected int height;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private AbstractWidget focused;

    protected Screen(Component title) {
        this.title = title;
    }

    /** Called on open: the screen takes the GUI size and the client's font, then builds its widgets. */
    public void init(int width, int height) {
        this.width = width;
        this.height = height;
        this.font = Minecraft.getInstance().font;
        rebuildWidgets();
    }

    protected void init() {
    }

    /** Drops every widget and the focus, then runs init and sets the initial focus again. */
    protected void rebuildWidgets() {
        widgets.clear();
        setFocused(null);
        init();
        setInitialFocus();
    }

    protected void setInitialFocus() {
    }

    protected void setInitialFocus(AbstractWidget widget) {
        setFocused(widget);
    }

    private void setFocused(AbstractWidget widget) {
        if (focused != null) focused.setFocused(false);
        focused = widget;
        if (widget != null) widget.setFocused(true);
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    /** The widgets, in the order they were added. */
    public List<AbstractWidget> widgets() {
        return widgets;
    }

    /** Escape closes the screen; other keys go to the focused widget. */
    public boolean keyPressed(KeyEvent event) {
        if (event.isEscape()) {
            onClose();
            return true;
        }
        return focused != null && focused.keyPressed(event);
    }

    /** A typed character goes to the focused widget. */
    public boolean charTyped(char c) {
        return focused != null && focused.charTyped(c);
    }

    /** The host's typing: for each character its key goes down (see KeyEvent), then the character is typed. */
    public void type(String text) {
        for (char c : text.toCharArray()) {
            keyPressed(new KeyEvent(Character.toUpperCase(c)));
            charTyped(c);
        }
    }

    /** A click is taken by the first widget that takes it (see AbstractWidget), and that widget gets the focus. */
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (AbstractWidget widget : widgets) {
            if (widget.mouseClicked(event)) {
                // The click may have rebuilt the widgets; a widget that is gone takes no focus.
                if (widgets.contains(widget)) setFocused(widget);
                return true;
            }
        }
        return false;
    }

    /** Files dropped on the window; a screen that takes none ignores them. */
    public void onFilesDrop(List<Path> paths) {
    }

    public void onClose() {
        Minecraft.getInstance().setScreen(null);
    }

    /** One client tick while the screen is open. */
    public void tick() {
    }

    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }

    /** One frame: the background, then each widget. */
    public void extract(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractBackground(graphics, mouseX, mouseY, partialTick);
        for (AbstractWidget widget : widgets) widget.extract(graphics, font, mouseX, mouseY);
    }
}
