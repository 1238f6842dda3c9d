// Stand-in for Minecraft's DataComponentType: a typed value an item stack may carry, with its codecs.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;

public final class DataComponentType<T> {
    private final Codec<T> codec;

    private DataComponentType(Codec<T> codec) {
        this.codec = codec;
    }

    /** The saving codec, or null for a component that is not saved. */
    public Codec<T> codec() {
        return codec;
    }

    public static <T> Builder<T> builder() {
        return new Builder<>();
    }

    public static final class Builder<T> {
        private Codec<T> codec;

        public Builder<T> persistent(Codec<T> codec) {
            this.codec = codec;
            return this;
        }

        /** The host has no network between sides, so the stream codec is only checked to exist. */
        public Builder<T> networkSynchronized(StreamCodec<? super ByteBuf, T> streamCodec) {
            java.util.Objects.requireNonNull(streamCodec);
            return this;
        }

        public DataComponentType<T> build() {
            return new DataComponentType<>(codec);
        }
    }
}
