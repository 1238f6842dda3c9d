// Stand-in for Minecraft's ValueOutput: named values of a block entity, written into a plain tree.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

import java.util.Map;

public final class ValueOutput {
    private final Map<String, Object> tree;

    public ValueOutput(Map<String, Object> tree) {
        this.tree = tree;
    }

    public void putString(String key, String value) {
        tree.put(key, value);
    }

    public void putInt(String key, int value) {
        tree.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        tree.put(key, value);
    }

    public <T> void store(String key, Codec<T> codec, T value) {
        tree.put(key, codec.encode(value));
    }
}
