// Stand-in for Minecraft's MutableComponent: a Component that takes a colour.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.contents.TranslatableContents;

public final class MutableComponent implements Component {
    private final Object contents;
    private ChatFormatting color;

    MutableComponent(Object contents) {
        this.contents = contents;
    }

    /**
     * Any formatting, bold included, is kept as the colour, unlike Minecraft.
     */
    public MutableComponent withStyle(ChatFormatting color) {
        this.color = color;
        return this;
    }

    @Override
    public Object getContents() {
        return contents;
    }

    @Override
    public ChatFormatting getColor() {
        return color;
    }

    @Override
    public String getString() {
        return contents instanceof TranslatableContents translatable ? translatable.resolve() : (String) contents;
    }
}
