/*
 * Builds a palette of plain blocks and their colours from a JSON resource whose "colors" object
 * maps block ids to hex RGB strings, and answers nearest-colour queries against it. palette()
 * builds it on first use and keeps it until invalidate() clears it. build() reads the table
 * through readTable(), keeps only ids that parse, exist in the block registry and pass usable(),
 * and hands parallel state and colour arrays to Palette. Palette converts each colour to Oklab
 * once and memoises nearest() answers in a table keyed by the colour cut to 6 bits per channel.
 */
package de.selveza.billboard.wall;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.selveza.billboard.Billboard;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Fallable;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The block palette pictures are painted with, loaded from
 * {@code /billboard/block_colors.json}. Only plain blocks are kept: no block entities,
 * no falling or randomly ticking blocks, no light sources, no redstone sources and
 * nothing that is not a full, occluding cube.
 */
public final class BlockColors {

    /** Blocks never used for pictures even though they are otherwise plain. */
    public static final TagKey<Block> EXCLUDED =
            TagKey.create(Registries.BLOCK, Billboard.id("not_for_pictures"));

    /**
     * Shared by all callers and read or written only under the class lock that palette() and
     * invalidate() take.
     */
    private static Palette palette;

    private BlockColors() {
    }

    /**
     * Because this is synchronized, concurrent first calls build only once. An empty palette from
     * an unreadable table is cached as well, until invalidate() is called.
     */
    public static synchronized Palette palette() {
        if (palette == null) {
            palette = build();
            Billboard.LOGGER.info("Billboard pictures use {} blocks", palette.size());
        }
        return palette;
    }

    /** Drops the palette so it is rebuilt on next use. */
    public static synchronized void invalidate() {
        palette = null;
    }

    /** Whether the block may appear in a picture. */
    public static boolean usable(BlockState state) {
        Block block = state.getBlock();
        // The tests run against an empty world at the origin, so the full-cube check depends on
        // the block's own shape and not on its neighbours.
        return !(block instanceof EntityBlock)
                && !(block instanceof Fallable)
                && !state.isRandomlyTicking()
                && state.getLightEmission() == 0
                && !state.isSignalSource()
                && state.canOcclude()
                && state.isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO)
                && !state.is(EXCLUDED);
    }

    private static Palette build() {
        List<BlockState> states = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : readTable().entrySet()) {
            // Keys that are not valid identifiers are skipped. Ids the registry does not know are
            // dropped by getOptional below.
            Identifier id = Identifier.tryParse(entry.getKey());
            if (id == null) {
                continue;
            }
            // Only the default state of each block is tested and kept, so each id gives at most
            // one palette entry.
            BuiltInRegistries.BLOCK.getOptional(id)
                    .map(Block::defaultBlockState)
                    .filter(BlockColors::usable)
                    .ifPresent(state -> {
                        states.add(state);
                        // The value is read as base 16, so "FF8000" becomes red 255, green 128,
                        // blue 0. The state and its colour are added together, so index i means
                        // the same block in both lists.
                        colors.add(Integer.parseInt(entry.getValue().getAsString(), 16));
                    });
        }
        // The two arrays share indices, and Palette relies on this.
        return new Palette(
                states.toArray(BlockState[]::new),
                colors.stream().mapToInt(Integer::intValue).toArray());
    }

    private static JsonObject readTable() {
        try (InputStream in = BlockColors.class.getResourceAsStream("/billboard/block_colors.json")) {
            if (in == null) {
                // A missing resource is raised as an IOException so that it takes the same logged,
                // empty-table path as a parse failure.
                throw new IOException("missing");
            }
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("colors");
        } catch (IOException | RuntimeException e) {
            Billboard.LOGGER.error("Could not read billboard/block_colors.json, pictures will be empty", e);
            // An empty table gives a palette of size 0, for which nearest() returns -1.
            return new JsonObject();
        }
    }

    /**
     * Nearest-colour lookup. Distances are measured in the Oklab colour space, which
     * matches what the eye calls similar better than straight RGB does.
     */
    public static final class Palette {

        /**
         * At 6 bits per channel the cache has 2^18 = 262144 entries.
         */
        private static final int BITS = 6;

        private final BlockState[] states;
        private final int[] rgb;
        /**
         * Holds L, a, b triples, with entry i at offsets i*3 to i*3+2.
         */
        private final float[] lab;
        /**
         * Each slot holds a palette index as a short, or -1 when no answer has been computed yet.
         */
        private final short[] cache = new short[1 << (3 * BITS)];

        Palette(BlockState[] states, int[] rgb) {
            this.states = states;
            this.rgb = rgb;
            this.lab = new float[rgb.length * 3];
            for (int i = 0; i < rgb.length; i++) {
                // Unpacks 0xRRGGBB. The masks ignore any bits above the low 24.
                toOklab((rgb[i] >> 16) & 0xFF, (rgb[i] >> 8) & 0xFF, rgb[i] & 0xFF, lab, i * 3);
            }
            // -1 marks a slot as not yet computed, since real indices are never negative.
            Arrays.fill(cache, (short) -1);
        }

        public int size() {
            return states.length;
        }

        public BlockState state(int index) {
            return states[index];
        }

        public int rgb(int index) {
            return rgb[index];
        }

        /** Index of the block whose colour looks closest, or -1 if the palette is empty. */
        public int nearest(int r, int g, int b) {
            if (states.length == 0) {
                return -1;
            }
            // Colours are cached at 6 bits per channel.
            int shift = 8 - BITS;
            // With shift 2, r=200, g=100, b=50 give 50<<12 | 25<<6 | 12 = 206412.
            int key = (r >> shift) << (BITS * 2) | (g >> shift) << BITS | (b >> shift);
            int cached = cache[key];
            if (cached >= 0) {
                return cached;
            }

            // The centre of the 2^shift bucket, not its first corner.
            int half = 1 << (shift - 1);
            float[] target = new float[3];
            // With shift 2 the half step is 2, so r=200 is looked up as 202. Every colour in the
            // same bucket gets this one answer.
            toOklab((r >> shift << shift) + half, (g >> shift << shift) + half, (b >> shift << shift) + half, target, 0);

            int best = 0;
            float bestDistance = Float.MAX_VALUE;
            for (int i = 0; i < states.length; i++) {
                float dl = lab[i * 3] - target[0];
                float da = lab[i * 3 + 1] - target[1];
                float db = lab[i * 3 + 2] - target[2];
                // The squared distance is compared, since the square root would not change the
                // order. Because the test is strict, ties keep the lower index.
                float distance = dl * dl + da * da + db * db;
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = i;
                }
            }
            // Later queries that fall in the same bucket skip the scan.
            cache[key] = (short) best;
            return best;
        }

        private static void toOklab(int r, int g, int b, float[] out, int at) {
            double lr = linear(r), lg = linear(g), lb = linear(b);
            // This is the Oklab transform: linear RGB goes to cone-like responses, takes a cube
            // root, and a second matrix turns the result into L, a and b.
            double l = Math.cbrt(0.4122214708 * lr + 0.5363325363 * lg + 0.0514459929 * lb);
            double m = Math.cbrt(0.2119034982 * lr + 0.6806995451 * lg + 0.1073969566 * lb);
            double s = Math.cbrt(0.0883024619 * lr + 0.2817188376 * lg + 0.6299787005 * lb);
            out[at] = (float) (0.2104542553 * l + 0.7936177850 * m - 0.0040720468 * s);
            out[at + 1] = (float) (1.9779984951 * l - 2.4285922050 * m + 0.4505937099 * s);
            out[at + 2] = (float) (0.0259040371 * l + 0.7827717662 * m - 0.8086757660 * s);
        }

        private static double linear(int channel) {
            double c = channel / 255.0;
            // Decodes the sRGB transfer curve. For example, 128 gives c ≈ 0.502, which becomes
            // about 0.216 in linear light.
            return c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
        }
    }
}
