package de.selveza.billboard.net;

import de.selveza.billboard.Billboard;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/// A file from the player's machine to the box, sent in chunks: total is the whole size,
/// offset where this chunk's data starts.
public record ScriptUploadPayload(String name, int total, int offset, byte[] data) implements CustomPacketPayload {
    /// the most data one packet carries; the codec caps the data at it
    public static final int CHUNK = 30_000;

    public static final Type<ScriptUploadPayload> TYPE = new Type<>(Billboard.id("script_upload"));

    /**
     * Data over CHUNK bytes is refused; a 70,000-byte file goes as three packets at offsets 0,
     * 30,000 and 60,000, each with total 70,000.
     */
    public static final StreamCodec<ByteBuf, ScriptUploadPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(256), ScriptUploadPayload::name,
            ByteBufCodecs.VAR_INT, ScriptUploadPayload::total,
            ByteBufCodecs.VAR_INT, ScriptUploadPayload::offset,
            ByteBufCodecs.byteArray(CHUNK), ScriptUploadPayload::data,
            ScriptUploadPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
