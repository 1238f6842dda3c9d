// Stand-in for Minecraft's ValueInput: reads named values back from a plain tree; a missing or bad value gives the fallback.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

import java.util.Map;
import java.util.Optional;

import org.slf4j.LoggerFactory;

public final class ValueInput {
    private final Map<String, Object> tree;

    public ValueInput(Map<String, Object> tree) {
        this.tree = tree;
    }

    public String getStringOr(String key, String fallback) {
        return tree.get(key) instanceof String value ? value : fallback;
    }

    public int getIntOr(String key, int fallback) {
        return tree.get(key) instanceof Number value ? value.intValue() : fallback;
    }

    public boolean getBooleanOr(String key, boolean fallback) {
        return tree.get(key) instanceof Boolean value ? value : fallback;
    }

    public <T> Optional<T> read(String key, Codec<T> codec) {
        Object value = tree.get(key);
        if (value == null) return Optional.empty();
        try {
            return Optional.of(codec.decode(value));
        } catch (RuntimeException e) {
            LoggerFactory.getLogger(ValueInput.class).warn("Could not read {}: {}", key, e.getMessage());
            return Optional.empty();
        }
    }
}
