/*
 * Holds the wand's two optional corner positions, each tied to a dimension. It provides a codec
 * for saving them on the item stack and a stream codec for sending them over the network.
 */
package de.selveza.billboard.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.Optional;

import net.minecraft.core.GlobalPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * The wand's two corners, stored on the item stack. Either corner may be unset.
 */
public record WandCorners(Optional<GlobalPos> first, Optional<GlobalPos> second) {
    /**
     * The value used when a stack has no corners, and the value set when the wand is cleared.
     */
    public static final WandCorners EMPTY = new WandCorners(Optional.empty(), Optional.empty());

    /**
     * Each corner is an optional field, so an unset corner is simply left out of the saved data.
     */
    public static final Codec<WandCorners> CODEC = RecordCodecBuilder.create(i -> i.group(
            GlobalPos.CODEC.optionalFieldOf("first").forGetter(WandCorners::first),
            GlobalPos.CODEC.optionalFieldOf("second").forGetter(WandCorners::second)
    ).apply(i, WandCorners::new));

    public static final StreamCodec<ByteBuf, WandCorners> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.optional(GlobalPos.STREAM_CODEC), WandCorners::first,
            ByteBufCodecs.optional(GlobalPos.STREAM_CODEC), WandCorners::second,
            WandCorners::new
    );

    /**
     * True only once both corners are set. The corners may still lie in different dimensions.
     */
    public boolean isComplete() {
        return first.isPresent() && second.isPresent();
    }
}
