// Stand-in for Minecraft's Component: text from a language key with arguments, or plain text, with a colour.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.contents.TranslatableContents;

public interface Component {
    /** What the text is made of: a key with arguments, or plain text. */
    Object getContents();

    /** The colour given with withStyle, or null. */
    ChatFormatting getColor();

    /** The text as a player reads it, in English. */
    String getString();

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(new TranslatableContents(key, args));
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    static MutableComponent empty() {
        return literal("");
    }
}
