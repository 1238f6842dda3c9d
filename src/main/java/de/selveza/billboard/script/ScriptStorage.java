package de.selveza.billboard.script;

import de.selveza.billboard.Billboard;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * The files next to the world: &lt;world&gt;/billboard/scripts/&lt;id&gt;/. One folder per Script Box. File names
 * are taken from the user and confined to the box folder.
 */
public final class ScriptStorage {
    /** Folder ids: 12 hex digits. */
    private static final Pattern ID = Pattern.compile("[0-9a-f]{12}");

    /** File names: no path separators, no leading dot, at most 64 characters. */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_][A-Za-z0-9_.-]{0,63}");

    /**
     * Matched against the lower-cased name, so ".PNG" counts too.
     */
    private static final List<String> IMAGE_TYPES = List.of(".png", ".jpg", ".jpeg", ".gif", ".bmp");

    private ScriptStorage() {
    }

    public static Path root(MinecraftServer server) {
        // Absolute and normalized; this is the path editors are shown.
        return server.getWorldPath(LevelResource.ROOT).resolve("billboard").resolve("scripts").toAbsolutePath().normalize();
    }

    /** The box folder; anything that is not a valid id gives null. */
    public static Path folder(MinecraftServer server, String id) {
        // Only 12 lower-case hex digits pass, so an id can never reach outside root.
        return id == null || !ID.matcher(id).matches() ? null : root(server).resolve(id);
    }

    /** A fresh, free id. */
    public static String newId(MinecraftServer server) {
        String id;
        // Draws again until no folder of that name exists. The id is not reserved until something
        // creates the folder.
        do {
            // The mask keeps 48 bits, exactly 12 hex digits; "%012x" pads with zeros, so 0xabc
            // becomes "000000000abc".
            id = String.format(Locale.ROOT, "%012x", ThreadLocalRandom.current().nextLong() & 0xFFFF_FFFFFFFFL);
        } while (Files.exists(root(server).resolve(id)));
        return id;
    }

    /** Whether name is an allowed file name. */
    public static boolean isValidName(String name) {
        // The pattern allows dots after the first character, so ".." needs its own check: "a..lua"
        // is refused.
        return NAME.matcher(name).matches() && !name.contains("..");
    }

    public static boolean isProgram(String name) {
        // Case-insensitive: "MAIN.LUA" is a program too.
        return name.toLowerCase(Locale.ROOT).endsWith(".lua");
    }

    public static boolean isImage(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        return IMAGE_TYPES.stream().anyMatch(lower::endsWith);
    }

    /** Files in the folder (folders are not files). Sorted by name. */
    public static List<Path> files(Path folder) {
        if (folder == null || !Files.isDirectory(folder)) {
            return List.of();
        }
        try (Stream<Path> stream = Files.list(folder)) {
            // Sorted by name, so the order is the same on every call.
            return stream.filter(Files::isRegularFile).sorted(Comparator.comparing(p -> p.getFileName().toString())).toList();
        } catch (IOException e) {
            Billboard.LOGGER.warn("Could not list {}", folder, e);
            return List.of();
        }
    }

    /** More than one program (or none) keeps the box from starting. */
    public static List<Path> programs(Path folder) {
        return files(folder).stream().filter(p -> isProgram(p.getFileName().toString())).toList();
    }

    /** The image behind name, or null. */
    public static Path image(Path folder, String name) {
        if (folder == null || !isValidName(name) || !isImage(name)) {
            return null;
        }
        Path file = folder.resolve(name);
        return Files.isRegularFile(file) ? file : null;
    }

    /** Removes the whole folder (files first, then the folder). */
    public static void delete(Path folder) {
        if (folder == null || !Files.isDirectory(folder)) {
            return;
        }
        try {
            for (Path file : files(folder)) {
                Files.deleteIfExists(file);
            }
            Files.deleteIfExists(folder);
        } catch (IOException e) {
            Billboard.LOGGER.warn("Could not delete {}", folder, e);
        }
    }

    /** Copies all files of one folder into another. */
    public static void copy(Path from, Path to) {
        if (from == null || to == null || !Files.isDirectory(from)) {
            return;
        }
        try {
            Files.createDirectories(to);
            for (Path file : files(from)) {
                // Without a replace option an existing target file throws; the remaining files are
                // not copied and the error is logged.
                Files.copy(file, to.resolve(file.getFileName()));
            }
        } catch (IOException e) {
            Billboard.LOGGER.warn("Could not copy {} to {}", from, to, e);
        }
    }
}
