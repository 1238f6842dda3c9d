// Stand-in for Minecraft's Property: a named block state property with its possible values.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public abstract class Property<T extends Comparable<T>> {
    private final String name;

    protected Property(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract List<T> getPossibleValues();

    public abstract String getName(T value);

    /** The value with that saved name, or null. */
    public T getValue(String saved) {
        return getPossibleValues().stream().filter(v -> getName(v).equals(saved)).findFirst().orElse(null);
    }
}
