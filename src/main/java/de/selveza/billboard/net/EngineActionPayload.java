package de.selveza.billboard.net;

import de.selveza.billboard.Billboard;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The buttons of the engine screen. Text, speed and size always come along, so one packet serves
 * every action: the server applies what it is given.
 */
public record EngineActionPayload(Action action, String text, int speed, int size) implements CustomPacketPayload {
    /**
     * The ordinals are the wire format: reordering changes which action an id means.
     */
    public enum Action {
        SAVE,
        GO,
        STOP,
        RESTORE
    }

    public static final Type<EngineActionPayload> TYPE = new Type<>(Billboard.id("engine_action"));

    /**
     * Out-of-range ids are clamped instead of rejected: -1 becomes SAVE, 7 becomes RESTORE.
     */
    public static final StreamCodec<ByteBuf, EngineActionPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.idMapper(i -> Action.values()[Math.clamp(i, 0, Action.values().length - 1)], Enum::ordinal),
            EngineActionPayload::action,
            ByteBufCodecs.stringUtf8(256),
            EngineActionPayload::text,
            ByteBufCodecs.VAR_INT,
            EngineActionPayload::speed,
            ByteBufCodecs.VAR_INT,
            EngineActionPayload::size,
            EngineActionPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
