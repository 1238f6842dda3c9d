package de.selveza.billboard.net;

import de.selveza.billboard.Billboard;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Pixel sample from the palette: only the item id is sent; the server turns it into a stack and checks it is a pixel. */
public record PixelSamplePayload(Identifier item) implements CustomPacketPayload {
    public static final Type<PixelSamplePayload> TYPE = new Type<>(Billboard.id("pixel_sample"));

    /**
     * Only the id travels, so the sample is built from a plain new stack of that item.
     */
    public static final StreamCodec<ByteBuf, PixelSamplePayload> STREAM_CODEC =
            StreamCodec.composite(Identifier.STREAM_CODEC, PixelSamplePayload::item, PixelSamplePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
