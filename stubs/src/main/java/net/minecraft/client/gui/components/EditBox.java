// Stand-in for Minecraft's EditBox: a one-line text field with a value, a maximum length, a hint and an editable
// flag. While focused and editable it takes typed characters at the end; backspace deletes the last one.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private Component hint;
    private boolean editable = true;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public String getValue() {
        return value;
    }

    /** Sets the value, cut to the maximum length. */
    public void setValue(String value) {
        this.value = value.length() > maxLength ? value.substring(0, maxLength) : value;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        setValue(value);
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean canConsumeInput() {
        return isFocused() && editable;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!canConsumeInput() || event.key() != KeyEvent.BACKSPACE) return false;
        if (!value.isEmpty()) value = value.substring(0, value.length() - 1);
        return true;
    }

    @Override
    public boolean charTyped(char c) {
        if (!canConsumeInput() || Character.isISOControl(c)) return false;
        if (value.length() < maxLength) value += c;
        return true;
    }

    /** Draws the value, or the hint while the value is empty. */
    @Override
    public void extract(GuiGraphicsExtractor graphics, Font font, int mouseX, int mouseY) {
        int textY = y + (height - 8) / 2;
        if (!value.isEmpty()) graphics.text(font, value, x + 4, textY, editable ? 0xFFE0E0E0 : 0xFF707070, true);
        else if (hint != null) graphics.text(font, hint, x + 4, textY, 0xFF707070, true);
    }
}
