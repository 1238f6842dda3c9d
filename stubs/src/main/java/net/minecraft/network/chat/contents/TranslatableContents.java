// Stand-in for Minecraft's TranslatableContents: a language key and its arguments, read in English
// from assets/<namespace>/lang/en_us.json on the class path.
package net.minecraft.network.chat.contents;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;

public record TranslatableContents(String key, Object[] args) {
    private static final Pattern ARGUMENT = Pattern.compile("%(?:(\\d+)\\$)?(.?)");
    private static Map<String, String> english;

    public String getKey() {
        return key;
    }

    /** The English text with %s and %1$s filled in and %% as %; an unknown key or any other template reads as itself. */
    public String resolve() {
        String format = english().getOrDefault(key, key);
        Matcher matcher = ARGUMENT.matcher(format);
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (matcher.find()) {
            String replacement;
            if (matcher.group(2).equals("%")) {
                replacement = "%";
            } else if (!matcher.group(2).equals("s")) {
                return format;
            } else {
                int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
                Object arg = index < args.length ? args[index] : "";
                replacement = arg instanceof Component component ? component.getString() : String.valueOf(arg);
            }
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /** Reads en_us.json of every mod on the class path, found by the ids of their fabric.mod.json files. */
    private static synchronized Map<String, String> english() {
        if (english == null) {
            english = new HashMap<>();
            try {
                for (URL mod : Collections.list(TranslatableContents.class.getClassLoader().getResources("fabric.mod.json"))) {
                    String id;
                    try (InputStream in = mod.openStream()) {
                        id = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().get("id").getAsString();
                    }
                    try (InputStream in = TranslatableContents.class.getResourceAsStream("/assets/" + id + "/lang/en_us.json")) {
                        if (in != null) {
                            JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()
                                    .entrySet().forEach(e -> english.put(e.getKey(), e.getValue().getAsString()));
                        }
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return english;
    }
}
