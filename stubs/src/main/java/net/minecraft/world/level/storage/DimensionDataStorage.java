// Stand-in for Minecraft's DimensionDataStorage: one saved-data object per type and level, saved as plain trees.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class DimensionDataStorage {
    private final Map<String, Object> loaded;
    private final Map<SavedDataType<?>, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Map<String, Object> loaded) {
        this.loaded = new HashMap<>(loaded);
    }

    /** The data of that type: decoded from the loaded world if it was saved, else new. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        return (T) cache.computeIfAbsent(type, _ -> {
            Object saved = loaded.remove(type.id().toString());
            return saved != null ? type.codec().decode(saved) : type.constructor().get();
        });
    }

    /** Every data object encoded by its type's codec, keyed by the type's id. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> save() {
        Map<String, Object> out = new LinkedHashMap<>(loaded);
        cache.forEach((type, data) -> out.put(type.id().toString(), ((SavedDataType<SavedData>) type).codec().encode(data)));
        return out;
    }
}
