/*
 * Carries a script box button press, an action plus the name it targets, from client to server.
 */
package de.selveza.billboard.net;

import de.selveza.billboard.Billboard;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/// the buttons of the script box screen: an action and the name it applies to.
public record ScriptBoxActionPayload(Action action, String name) implements CustomPacketPayload {
    /**
     * The wire format is the ordinal, so reordering these constants changes what old clients mean.
     */
    public enum Action {RESTART, STOP, DELETE}

    public static final Type<ScriptBoxActionPayload> TYPE = new Type<>(Billboard.id("script_box_action"));

    /**
     * Out-of-range ordinals are clamped instead of rejected: 7 decodes as DELETE and -1 as
     * RESTART. Names over 256 characters fail to code.
     */
    public static final StreamCodec<ByteBuf, ScriptBoxActionPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.idMapper(i -> Action.values()[Math.clamp(i, 0, Action.values().length - 1)], Enum::ordinal),
            ScriptBoxActionPayload::action, ByteBufCodecs.stringUtf8(256), ScriptBoxActionPayload::name,
            ScriptBoxActionPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
