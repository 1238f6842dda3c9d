/*
 * Bundles the complete script box screen state into one server-to-client packet. The codec writes
 * the fields in record order, with fixed caps on strings and lists.
 */
package de.selveza.billboard.net;

import de.selveza.billboard.Billboard;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/// Everything the screen of a script box shows, in one packet: the status, whether the player
/// may edit, the files, the output lines, the limits and the folder.
public record ScriptBoxStatePayload(
        String status, boolean canEdit, List<FileEntry> files, List<Line> lines,
        int maxLuaKb, int maxImages, int maxImageKb, String folder) implements CustomPacketPayload {
    /**
     * One listed file with its size in bytes, coded as a name of at most 256 characters and a
     * varint.
     */
    public record FileEntry(String name, int size) {
        static final StreamCodec<ByteBuf, FileEntry> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(256), FileEntry::name, ByteBufCodecs.VAR_INT, FileEntry::size,
                FileEntry::new);
    }

    /**
     * One output line of at most 1024 characters; error marks it for error styling on the screen.
     */
    public record Line(String text, boolean error) {
        static final StreamCodec<ByteBuf, Line> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(1024), Line::text, ByteBufCodecs.BOOL, Line::error, Line::new);
    }

    public static final Type<ScriptBoxStatePayload> TYPE = new Type<>(Billboard.id("script_box_state"));

    /**
     * Caps: status 64 characters, folder 4096 characters, and at most 256 files and 256 lines.
     * Exceeding any cap makes coding fail, so the sender must trim the lists first.
     */
    public static final StreamCodec<ByteBuf, ScriptBoxStatePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(64), ScriptBoxStatePayload::status, ByteBufCodecs.BOOL, ScriptBoxStatePayload::canEdit,
            FileEntry.STREAM_CODEC.apply(ByteBufCodecs.list(256)), ScriptBoxStatePayload::files,
            Line.STREAM_CODEC.apply(ByteBufCodecs.list(256)), ScriptBoxStatePayload::lines,
            ByteBufCodecs.VAR_INT, ScriptBoxStatePayload::maxLuaKb,
            ByteBufCodecs.VAR_INT, ScriptBoxStatePayload::maxImages,
            ByteBufCodecs.VAR_INT, ScriptBoxStatePayload::maxImageKb,
            ByteBufCodecs.stringUtf8(4096), ScriptBoxStatePayload::folder,
            ScriptBoxStatePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
