package de.selveza.billboard.net;

import de.selveza.billboard.Billboard;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/// a lone notice from the server that the engine screen paints over itself; the same
/// message also goes to the player's chat.
public record EngineStatusPayload(Component message) implements CustomPacketPayload {
    /**
     * Sent server to client only; the codec needs a RegistryFriendlyByteBuf because a component
     * may refer to registry content.
     */
    public static final Type<EngineStatusPayload> TYPE = new Type<>(Billboard.id("engine_status"));
    public static final StreamCodec<RegistryFriendlyByteBuf, EngineStatusPayload> STREAM_CODEC = StreamCodec.composite(
            ComponentSerialization.TRUSTED_STREAM_CODEC, EngineStatusPayload::message, EngineStatusPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
