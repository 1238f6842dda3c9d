// Stand-in for Minecraft's ComponentSerialization: sends a Component through a buffer (key, arguments as text, colour).
package net.minecraft.network.chat;

import java.util.Arrays;

import net.minecraft.ChatFormatting;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.chat.contents.TranslatableContents;

public final class ComponentSerialization {
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> TRUSTED_STREAM_CODEC = StreamCodec.of(
            (buf, component) -> {
                boolean translatable = component.getContents() instanceof TranslatableContents;
                ByteBufCodecs.BOOL.encode(buf, translatable);
                if (translatable) {
                    TranslatableContents contents = (TranslatableContents) component.getContents();
                    ByteBufCodecs.STRING_UTF8.encode(buf, contents.getKey());
                    ByteBufCodecs.VAR_INT.encode(buf, contents.args().length);
                    for (Object arg : contents.args()) {
                        // Each argument goes as its English text, so a decoded component holds
                        // strings and loses nested keys and colours; Minecraft sends the whole
                        // component with its style.
                        ByteBufCodecs.STRING_UTF8.encode(buf, arg instanceof Component c ? c.getString() : String.valueOf(arg));
                    }
                } else {
                    ByteBufCodecs.STRING_UTF8.encode(buf, component.getString());
                }
                ByteBufCodecs.VAR_INT.encode(buf, component.getColor() == null ? -1 : component.getColor().ordinal());
            },
            buf -> {
                MutableComponent component;
                if (ByteBufCodecs.BOOL.decode(buf)) {
                    String key = ByteBufCodecs.STRING_UTF8.decode(buf);
                    Object[] args = new Object[ByteBufCodecs.VAR_INT.decode(buf)];
                    Arrays.setAll(args, _ -> ByteBufCodecs.STRING_UTF8.decode(buf));
                    component = Component.translatable(key, args);
                } else {
                    component = Component.literal(ByteBufCodecs.STRING_UTF8.decode(buf));
                }
                int color = ByteBufCodecs.VAR_INT.decode(buf);
                return color < 0 ? component : component.withStyle(ChatFormatting.values()[color]);
            });
}
