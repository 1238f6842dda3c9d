// Stand-in for Minecraft's TagKey: a named set of ids, read from data/<ns>/tags/<registry>/<name>.json on the class path.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, Identifier location) {
    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier location) {
        return new TagKey<>(registry, location);
    }

    /** Whether the tag file lists the id; read again on each ask, as a data pack reload would. */
    public boolean contains(Identifier id) {
        String file = "/data/" + location.namespace() + "/tags/" + registry.location().path() + "/" + location.path() + ".json";
        try (InputStream in = TagKey.class.getResourceAsStream(file)) {
            if (in == null) return false;
            Set<String> values = new HashSet<>();
            for (JsonElement value : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("values")) {
                values.add(Identifier.parse(value.getAsString()).toString());
            }
            return values.contains(id.toString());
        } catch (IOException e) {
            throw new IllegalStateException("Could not read " + file, e);
        }
    }
}
