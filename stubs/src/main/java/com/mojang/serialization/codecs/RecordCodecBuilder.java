// Stand-in for DataFixerUpper's RecordCodecBuilder: a record codec built from named fields and a constructor.
package com.mojang.serialization.codecs;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

/** One field of a record O: the map entry holding an F, and how to get the F from an O. */
public final class RecordCodecBuilder<O, F> {
    private final MapCodec<F> codec;
    private final Function<O, F> getter;

    public RecordCodecBuilder(MapCodec<F> codec, Function<O, F> getter) {
        this.codec = codec;
        this.getter = getter;
    }

    /** The codec of O that [builder] describes: {@code i -> i.group(fields...).apply(i, constructor)}. */
    public static <O> Codec<O> create(Function<Instance<O>, ? extends MapCodec<O>> builder) {
        return builder.apply(new Instance<>()).codec();
    }

    private void encodeFrom(O record, Map<String, Object> map) {
        codec.encode(getter.apply(record), map);
    }

    /** A function of five arguments. */
    public interface Function5<A, B, C, D, E, R> {
        R apply(A a, B b, C c, D d, E e);
    }

    /** Gathers the fields of a record O. */
    public static final class Instance<O> {
        public <A> Group1<O, A> group(RecordCodecBuilder<O, A> a) {
            return new Group1<>(a);
        }

        public <A, B> Group2<O, A, B> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b) {
            return new Group2<>(a, b);
        }

        public <A, B, C, D, E> Group5<O, A, B, C, D, E> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b,
                RecordCodecBuilder<O, C> c, RecordCodecBuilder<O, D> d, RecordCodecBuilder<O, E> e) {
            return new Group5<>(a, b, c, d, e);
        }

        /** Writes every field in order; reads the record with [decode]. */
        private MapCodec<O> build(List<RecordCodecBuilder<O, ?>> fields, Function<Map<String, Object>, O> decode) {
            return new MapCodec<>() {
                @Override
                public void encode(O value, Map<String, Object> map) {
                    fields.forEach(f -> f.encodeFrom(value, map));
                }

                @Override
                public O decode(Map<String, Object> map) {
                    return decode.apply(map);
                }
            };
        }
    }

    /** One field, made into a record by apply. */
    public static final class Group1<O, A> {
        private final RecordCodecBuilder<O, A> a;

        private Group1(RecordCodecBuilder<O, A> a) {
            this.a = a;
        }

        public MapCodec<O> apply(Instance<O> instance, Function<A, O> make) {
            return instance.build(List.of(a), m -> make.apply(a.codec.decode(m)));
        }
    }

    /** Two fields, made into a record by apply. */
    public static final class Group2<O, A, B> {
        private final RecordCodecBuilder<O, A> a;
        private final RecordCodecBuilder<O, B> b;

        private Group2(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b) {
            this.a = a;
            this.b = b;
        }

        public MapCodec<O> apply(Instance<O> instance, BiFunction<A, B, O> make) {
            return instance.build(List.of(a, b), m -> make.apply(a.codec.decode(m), b.codec.decode(m)));
        }
    }

    /** Five fields, made into a record by apply. */
    public static final class Group5<O, A, B, C, D, E> {
        private final RecordCodecBuilder<O, A> a;
        private final RecordCodecBuilder<O, B> b;
        private final RecordCodecBuilder<O, C> c;
        private final RecordCodecBuilder<O, D> d;
        private final RecordCodecBuilder<O, E> e;

        private Group5(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c,
                RecordCodecBuilder<O, D> d, RecordCodecBuilder<O, E> e) {
            this.a = a;
            this.b = b;
            this.c = c;
            this.d = d;
            this.e = e;
        }

        public MapCodec<O> apply(Instance<O> instance, Function5<A, B, C, D, E, O> make) {
            return instance.build(List.of(a, b, c, d, e), m -> make.apply(a.codec.decode(m), b.codec.decode(m),
                    c.codec.decode(m), d.codec.decode(m), e.codec.decode(m)));
        }
    }
}
