// Stand-in for DataFixerUpper's MapCodec: reads and writes entries of a map tree.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/** The part of a map tree that holds an A, e.g. one named field. */
public abstract class MapCodec<A> {
    /** Puts the entries for [value] into [map]. */
    public abstract void encode(A value, Map<String, Object> map);

    /** Reads the value from [map]; throws IllegalArgumentException if it is malformed. */
    public abstract A decode(Map<String, Object> map);

    /** This entry as a field of a record O, read from O by [getter]. */
    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return new RecordCodecBuilder<>(this, getter);
    }

    /** A codec that writes these entries into a map of their own. */
    public Codec<A> codec() {
        return Codec.of(value -> {
            Map<String, Object> map = new LinkedHashMap<>();
            encode(value, map);
            return map;
        }, tree -> {
            if (!(tree instanceof Map<?, ?> map)) throw new IllegalArgumentException("expected a map, got " + tree);
            @SuppressWarnings("unchecked")
            Map<String, Object> entries = (Map<String, Object>) map;
            return decode(entries);
        });
    }
}
