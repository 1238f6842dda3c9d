// Stand-in for Minecraft's StateDefinition: every state of a block, one object per combination of values.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public final class StateDefinition<O, S> {
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
    private final BlockState first;

    private StateDefinition(Block block, List<Property<?>> properties) {
        List<Map<Property<?>, Comparable<?>>> combinations = new ArrayList<>();
        combinations.add(new LinkedHashMap<>());
        for (Property<?> property : properties) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> values : combinations) {
                for (Comparable<?> value : property.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> more = new LinkedHashMap<>(values);
                    more.put(property, value);
                    next.add(more);
                }
            }
            combinations = next;
        }
        for (Map<Property<?>, Comparable<?>> values : combinations) {
            states.put(values, new BlockState(block, Map.copyOf(values), this));
        }
        first = states.get(combinations.getFirst());
    }

    public BlockState any() {
        return first;
    }

    /** The canonical state with these values. */
    BlockState with(Map<Property<?>, Comparable<?>> values) {
        return states.get(values);
    }

    public static final class Builder<O, S> {
        private final Block block;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(Block block) {
            this.block = block;
        }

        public Builder<O, S> add(Property<?>... more) {
            properties.addAll(List.of(more));
            return this;
        }

        /**
         * Accepts the properties unchecked, unlike Minecraft's builder, which throws on a repeated
         * property, a badly formed name or fewer than two values.
         */
        public StateDefinition<O, S> create() {
            return new StateDefinition<>(block, properties);
        }
    }
}
