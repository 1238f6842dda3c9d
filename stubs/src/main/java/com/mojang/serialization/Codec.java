// Stand-in for DataFixerUpper's Codec: encodes to a plain tree of maps, lists, numbers, strings and booleans.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.IntStream;

/**
 * Turns an A into a tree that gson can write (LinkedHashMap, List, Number, String, Boolean) and
 * back. Decoding accepts any Number, as gson reads numbers back as Double or LazilyParsedNumber.
 */
public interface Codec<A> {
    Codec<String> STRING = of(s -> s, tree -> expect(tree, String.class));
    Codec<Long> LONG = of(l -> l, tree -> {
        Number n = expect(tree, Number.class);
        if (n.doubleValue() != n.longValue()) throw new IllegalArgumentException("expected a whole number, got " + n);
        return n.longValue();
    });
    Codec<Integer> INT = of(i -> i, tree -> {
        long l = LONG.decode(tree);
        if (l != (int) l) throw new IllegalArgumentException("number out of int range: " + l);
        return (int) l;
    });
    /** A list of ints. */
    Codec<IntStream> INT_STREAM = INT.listOf().xmap(l -> l.stream().mapToInt(Integer::intValue), s -> s.boxed().toList());

    /** The tree for [value]. */
    Object encode(A value);

    /** The value for [tree]; throws IllegalArgumentException if the tree is malformed. */
    A decode(Object tree);

    /** A codec made of the two given functions. */
    static <A> Codec<A> of(Function<A, Object> encode, Function<Object, A> decode) {
        return new Codec<>() {
            @Override
            public Object encode(A value) {
                return encode.apply(value);
            }

            @Override
            public A decode(Object tree) {
                return decode.apply(tree);
            }
        };
    }

    /** This codec with values converted by [to] after decoding and by [from] before encoding. */
    default <B> Codec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        return of(b -> encode(from.apply(b)), tree -> to.apply(decode(tree)));
    }

    /** A codec of lists of A, as a list tree. */
    default Codec<List<A>> listOf() {
        return of(list -> list.stream().map(this::encode).toList(), tree -> {
            List<A> list = new ArrayList<>();
            int n = 0;
            for (Object element : expect(tree, List.class)) list.add(field("[" + n++ + "]", element));
            return list;
        });
    }

    /** A required map entry [name]. */
    default MapCodec<A> fieldOf(String name) {
        return new MapCodec<>() {
            @Override
            public void encode(A value, Map<String, Object> map) {
                map.put(name, Codec.this.encode(value));
            }

            @Override
            public A decode(Map<String, Object> map) {
                if (!map.containsKey(name)) throw new IllegalArgumentException("missing field " + name);
                return field(name, map.get(name));
            }
        };
    }

    /** A map entry [name] that is left out when empty and reads back as empty when absent. */
    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return new MapCodec<>() {
            @Override
            public void encode(Optional<A> value, Map<String, Object> map) {
                value.ifPresent(v -> map.put(name, Codec.this.encode(v)));
            }

            @Override
            public Optional<A> decode(Map<String, Object> map) {
                return map.containsKey(name) ? Optional.of(field(name, map.get(name))) : Optional.empty();
            }
        };
    }

    /** A map entry [name] that is left out when equal to [fallback] and reads back as it when absent. */
    default MapCodec<A> optionalFieldOf(String name, A fallback) {
        MapCodec<Optional<A>> optional = optionalFieldOf(name);
        return new MapCodec<>() {
            @Override
            public void encode(A value, Map<String, Object> map) {
                optional.encode(Optional.ofNullable(value).filter(v -> !v.equals(fallback)), map);
            }

            @Override
            public A decode(Map<String, Object> map) {
                return optional.decode(map).orElse(fallback);
            }
        };
    }

    /** Decodes [tree], naming [where] in the message of a failure. */
    private A field(String where, Object tree) {
        try {
            return decode(tree);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(where + ": " + e.getMessage(), e);
        }
    }

    /** [tree] as a [type], or an IllegalArgumentException saying what it is instead. */
    private static <T> T expect(Object tree, Class<T> type) {
        if (type.isInstance(tree)) return type.cast(tree);
        throw new IllegalArgumentException("expected " + type.getSimpleName() + ", got "
                + (tree == null ? "null" : tree.getClass().getSimpleName() + " " + tree));
    }
}
