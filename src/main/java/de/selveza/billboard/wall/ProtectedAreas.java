/*
 * Keeps claim boxes per dimension in static state and answers whether a position lies inside one
 * of them. update() replaces or removes a dimension's boxes, and clear() resets everything.
 * isProtected() returns false while any bypass() call is running.
 */
package de.selveza.billboard.wall;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Claim areas per dimension, as block boxes. {@link #bypass(Runnable)} switches the
 * check off while an action runs.
 */
public final class ProtectedAreas {

    /**
     * Empty lists are never stored, so a present key always has at least one box.
     */
    private static final Map<ResourceKey<Level>, List<BoundingBox>> AREAS = new HashMap<>();
    /**
     * This is a counter rather than a flag, so nested bypass calls keep protection off until the
     * outermost one returns.
     */
    private static int bypassDepth;

    private ProtectedAreas() {
    }

    static void update(ResourceKey<Level> dimension, List<BoundingBox> boxes) {
        if (boxes.isEmpty()) {
            AREAS.remove(dimension);
        } else {
            AREAS.put(dimension, List.copyOf(boxes));
        }
    }

    /** Drops all areas and resets the bypass. */
    public static void clear() {
        AREAS.clear();
        bypassDepth = 0;
    }

    public static boolean isProtected(Level level, BlockPos pos) {
        // Non-server levels are never reported as protected.
        if (AREAS.isEmpty() || bypassDepth > 0 || !(level instanceof ServerLevel)) {
            return false;
        }
        List<BoundingBox> boxes = AREAS.get(level.dimension());
        if (boxes == null) {
            return false;
        }
        for (BoundingBox box : boxes) {
            if (box.isInside(pos)) {
                return true;
            }
        }
        return false;
    }

    /** Runs the action with protection switched off. */
    public static void bypass(Runnable action) {
        bypassDepth++;
        try {
            action.run();
        } finally {
            // The finally block keeps the count balanced even when the action throws.
            bypassDepth--;
        }
    }
}
