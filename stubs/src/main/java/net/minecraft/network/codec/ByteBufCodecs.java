// Stand-in for Minecraft's ByteBufCodecs: the basic network codecs over netty's ByteBuf.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;

/**
 * Limits are checked on both sides: a value past one throws IllegalArgumentException. A buffer
 * that ends too soon throws netty's IndexOutOfBoundsException.
 */
public final class ByteBufCodecs {
    /** An int in 1 to 5 bytes, 7 bits each, low bits first; the top bit says more follow. */
    public static final StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(
            (buf, value) -> writeVar(buf, value & 0xFFFFFFFFL), buf -> (int) readVar(buf, 5));
    /** One byte, 1 or 0. */
    public static final StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    /** A string of at most 32767 chars. */
    public static final StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(32767);

    /** A string of at most [max] chars, as its UTF-8 byte count and bytes. */
    public static StreamCodec<ByteBuf, String> stringUtf8(int max) {
        StreamCodec<ByteBuf, byte[]> bytes = byteArray(max * 3);
        return StreamCodec.of((buf, s) -> {
            check(s.length() <= max, "string of " + s.length() + " chars over the limit of " + max);
            bytes.encode(buf, s.getBytes(StandardCharsets.UTF_8));
        }, buf -> {
            String s = new String(bytes.decode(buf), StandardCharsets.UTF_8);
            check(s.length() <= max, "string of " + s.length() + " chars over the limit of " + max);
            return s;
        });
    }

    /** At most [max] bytes, as their count and the bytes. */
    public static StreamCodec<ByteBuf, byte[]> byteArray(int max) {
        return StreamCodec.of((buf, bytes) -> {
            check(bytes.length <= max, bytes.length + " bytes over the limit of " + max);
            VAR_INT.encode(buf, bytes.length);
            buf.writeBytes(bytes);
        }, buf -> {
            int n = VAR_INT.decode(buf);
            check(n >= 0 && n <= max, "byte count " + n + " outside 0.." + max);
            check(n <= buf.readableBytes(), n + " bytes announced but " + buf.readableBytes() + " left");
            byte[] bytes = new byte[n];
            buf.readBytes(bytes);
            return bytes;
        });
    }

    /** A value sent as its VAR_INT id: [toId] gives the id, [byId] the value. */
    public static <T> StreamCodec<ByteBuf, T> idMapper(IntFunction<T> byId, ToIntFunction<T> toId) {
        return VAR_INT.map(byId::apply, toId::applyAsInt);
    }

    /** A BOOL saying whether a value follows, then the value. */
    public static <B extends ByteBuf, V> StreamCodec<B, Optional<V>> optional(StreamCodec<? super B, V> codec) {
        return StreamCodec.of((buf, value) -> {
            buf.writeBoolean(value.isPresent());
            value.ifPresent(v -> codec.encode(buf, v));
        }, buf -> buf.readBoolean() ? Optional.of(codec.decode(buf)) : Optional.empty());
    }

    /** Makes a codec of lists of at most [max] elements, sent as their VAR_INT count and the elements. */
    public static <B extends ByteBuf, V> StreamCodec.Operation<B, V, List<V>> list(int max) {
        return codec -> StreamCodec.of((buf, list) -> {
            check(list.size() <= max, "list of " + list.size() + " over the limit of " + max);
            VAR_INT.encode(buf, list.size());
            list.forEach(v -> codec.encode(buf, v));
        }, buf -> {
            int n = VAR_INT.decode(buf);
            check(n >= 0 && n <= max, "list size " + n + " outside 0.." + max);
            List<V> list = new ArrayList<>(n);
            for (int i = 0; i < n; i++) list.add(codec.decode(buf));
            return list;
        });
    }

    private static void writeVar(ByteBuf buf, long value) {
        while ((value & ~0x7FL) != 0) {
            buf.writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte((int) value);
    }

    private static long readVar(ByteBuf buf, int maxBytes) {
        long value = 0;
        for (int i = 0; i < maxBytes; i++) {
            byte b = buf.readByte();
            value |= (long) (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalArgumentException("variable-length number longer than " + maxBytes + " bytes");
    }

    private static void check(boolean ok, String message) {
        if (!ok) throw new IllegalArgumentException(message);
    }
}
