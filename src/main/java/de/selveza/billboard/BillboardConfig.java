/*
 * Keeps the server settings in static fields that start at built-in defaults. load parses each key
 * from the properties file and clamps it into a fixed range, and it keeps the current value when a
 * key is missing or not a number. After reading, it writes the file back with every current value
 * and its comment when the file is missing or has no script_max_image_kb key. The rest of the mod
 * reads the settings through the static getters.
 */
package de.selveza.billboard;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;

/**
 * The server settings, read from config/billboard.properties at game or server start.
 */
public final class BillboardConfig {
	/** Upper bound for the configurable wall width. */
	public static final int LIMIT_WIDTH = 512;

	/**
	 * Upper bound for the configurable wall height; the default maximum height already equals it.
	 */
	public static final int LIMIT_HEIGHT = 384;

	/**
	 * Defaults. Each is passed to read as its own fallback, so a missing or broken key leaves the
	 * value as it was.
	 */
	private static int maxWidth = 256;
	private static int maxHeight = 384;
	private static int blocksPerTick = 8192;

	private static boolean scriptsEnabled = true;
	private static boolean scriptsOpsOnly = false;
	private static int scriptMillisPerTick = 2;
	private static int scriptMaxSecondsWithoutSleep = 5;
	private static int scriptTooBusySeconds = 30;
	private static int scriptMaxLuaKb = 64;
	private static int scriptMaxImages = 8;
	private static int scriptMaxImageKb = 2048;

	private BillboardConfig() {}

	public static int maxWidth() {
		return maxWidth;
	}

	public static int maxHeight() {
		return maxHeight;
	}

	public static int blocksPerTick() {
		return blocksPerTick;
	}

	public static boolean scriptsEnabled() {
		return scriptsEnabled;
	}

	public static boolean scriptsOpsOnly() {
		return scriptsOpsOnly;
	}

	public static int scriptMillisPerTick() {
		return scriptMillisPerTick;
	}

	public static int scriptMaxSecondsWithoutSleep() {
		return scriptMaxSecondsWithoutSleep;
	}

	public static int scriptTooBusySeconds() {
		return scriptTooBusySeconds;
	}

	public static int scriptMaxLuaKb() {
		return scriptMaxLuaKb;
	}

	public static int scriptMaxImages() {
		return scriptMaxImages;
	}

	public static int scriptMaxImageKb() {
		return scriptMaxImageKb;
	}

	/**
	 * Reads the file. A broken file is only logged: {@link Properties}
	 * keeps the values that were read, and anything not read keeps the default.
	 */
	static void load() {
		Path path = FabricLoader.getInstance().getConfigDir().resolve("billboard.properties");
		Properties properties = new Properties();
		// A missing file leaves the properties empty, so every read below returns its fallback.
		if (Files.exists(path)) {
			try (Reader reader = Files.newBufferedReader(path)) {
				properties.load(reader);
			} catch (IOException e) {
				Billboard.LOGGER.warn("Could not read {}, using defaults", path, e);
			}
		}
		// Out-of-range numbers are clamped, not rejected: max_width=1000 becomes 512 and
		// max_width=0 becomes 1.
		maxWidth = read(properties, "max_width", maxWidth, 1, LIMIT_WIDTH);
		maxHeight = read(properties, "max_height", maxHeight, 1, LIMIT_HEIGHT);
		blocksPerTick = read(properties, "blocks_per_tick", blocksPerTick, 256, 262_144);
		scriptsEnabled = readBoolean(properties, "scripts_enabled", scriptsEnabled);
		scriptsOpsOnly = readBoolean(properties, "scripts_ops_only", scriptsOpsOnly);
		scriptMillisPerTick = read(properties, "script_ms_per_tick", scriptMillisPerTick, 1, 20);
		scriptMaxSecondsWithoutSleep = read(properties, "script_max_busy_seconds", scriptMaxSecondsWithoutSleep, 1, 60);
		scriptTooBusySeconds = read(properties, "script_too_busy_seconds", scriptTooBusySeconds, 5, 3600);
		scriptMaxLuaKb = read(properties, "script_max_lua_kb", scriptMaxLuaKb, 1, 1024);
		// This is the only script limit whose range starts at 0.
		scriptMaxImages = read(properties, "script_max_images", scriptMaxImages, 0, 64);
		scriptMaxImageKb = read(properties, "script_max_image_kb", scriptMaxImageKb, 16, 16384);
		// Rewriting when that key is absent gives a file that lacks it the full set of keys,
		// filled with the values just read.
		if (!Files.exists(path) || !properties.containsKey("script_max_image_kb")) write(path);
	}

	private static int read(Properties properties, String key, int fallback, int min, int max) {
		String value = properties.getProperty(key);
		if (value == null) return fallback;
		try {
			// Surrounding spaces are stripped before parsing, so " 700 " for max_width parses to
			// 700 and is clamped to 512.
			return Math.clamp(Integer.parseInt(value.strip()), min, max);
		} catch (NumberFormatException e) {
			Billboard.LOGGER.warn("billboard.properties: {}={} is not a number, using {}", key, value, fallback);
			return fallback;
		}
	}

	private static boolean readBoolean(Properties properties, String key, boolean fallback) {
		String value = properties.getProperty(key);
		// Boolean.parseBoolean is true only for "true" in any letter case, so any other present
		// text, such as "yes", reads as false rather than keeping the fallback.
		return value == null ? fallback : Boolean.parseBoolean(value.strip());
	}

	/** Writes the file with all current values and their comments. */
	private static void write(Path path) {
		try {
			// The config directory is created first so the writer below does not fail on a fresh
			// install.
			Files.createDirectories(path.getParent());
			try (Writer writer = Files.newBufferedWriter(path)) {
				// The format arguments must follow the placeholders in order: the two limits
				// first, then each value in the order its key appears in the file.
				writer.write("""
						# Billboard Engine settings. Read at game or server start.

						# Largest wall the Selector Wand may mark, in blocks. Up to %d wide and %d high.
						max_width=%d
						max_height=%d

						# Picture blocks an engine may change per tick (20 ticks per second). A bigger change,
						# such as a new picture on a large wall, is spread over several ticks. Lower it if
						# pictures make the server lag; raise it for faster animations on a strong machine.
						blocks_per_tick=%d

						# Script Boxes run Lua programs on the server. Switch them off, or allow only operators
						# to give them files and to restart or stop them (good for public servers).
						scripts_enabled=%b
						scripts_ops_only=%b

						# Lua time per Script Box and tick in milliseconds; then the program pauses until the next tick.
						script_ms_per_tick=%d
						# A program that runs this many seconds without sleep() is stopped.
						script_max_busy_seconds=%d
						# A program that uses its whole time for this many seconds, with no sleep() longer than one tick, is stopped as too busy.
						script_too_busy_seconds=%d

						# Largest program file, number of images per box, largest image file.
						script_max_lua_kb=%d
						script_max_images=%d
						script_max_image_kb=%d
						""".formatted(LIMIT_WIDTH, LIMIT_HEIGHT, maxWidth, maxHeight, blocksPerTick,
						scriptsEnabled, scriptsOpsOnly, scriptMillisPerTick, scriptMaxSecondsWithoutSleep,
						scriptTooBusySeconds, scriptMaxLuaKb, scriptMaxImages, scriptMaxImageKb));
			}
		} catch (IOException e) {
			// A failed write is only logged, and the values already loaded stay in effect.
			Billboard.LOGGER.warn("Could not write {}", path, e);
		}
	}
}
