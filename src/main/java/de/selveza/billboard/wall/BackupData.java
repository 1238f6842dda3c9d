package de.selveza.billboard.wall;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.selveza.billboard.Billboard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Backup of every wall's original block states, kept in the level's data storage
 * so they can be restored later.
 *
 * Each wall stores a block palette plus one palette index per position of its box.
 */
public class BackupData extends SavedData {
    /**
     * indices holds one palette index per position, in the order positions() visits the box. The
     * palette lists each distinct state once.
     */
    public record Entry(Wall wall, List<BlockState> palette, int[] indices) {
        public static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
            BlockPos.CODEC.fieldOf("min").forGetter(e -> e.wall.min()),
            BlockPos.CODEC.fieldOf("max").forGetter(e -> e.wall.max()),
            Direction.CODEC.fieldOf("facing").forGetter(e -> e.wall.facing()),
            BlockState.CODEC.listOf().fieldOf("palette").forGetter(Entry::palette),
            Codec.INT_STREAM.xmap(IntStream::toArray, Arrays::stream).fieldOf("blocks").forGetter(Entry::indices)
        ).apply(i, (min, max, facing, palette, indices) ->
            new Entry(new Wall(min, max, facing), palette, indices)));

        static Entry capture(ServerLevel level, Wall wall) {
            List<BlockState> palette = new ArrayList<>();
            Map<BlockState, Integer> lookup = new HashMap<>();
            // The volume must equal the number of positions visited. For min (0,0,0) and max
            // (3,4,0) it is 4 × 5 × 1 = 20 entries.
            int[] indices = new int[volume(wall)];
            int n = 0;
            for (BlockPos pos : positions(wall)) {
                BlockState state = level.getBlockState(pos);
                // A new state is appended to the palette and gets its index there, and repeated
                // states reuse that index. A stone wall with one torch stores a two-entry palette.
                indices[n++] = lookup.computeIfAbsent(state, s -> {
                    palette.add(s);
                    return palette.size() - 1;
                });
            }
            return new Entry(wall, palette, indices);
        }

        /** Backup work bypasses protection checks: the wall itself is protected territory. */
        void restore(ServerLevel level) {
            ProtectedAreas.bypass(() -> {
                int n = 0;
                for (BlockPos pos : positions(wall)) {
                    // Positions past the stored indices, or with an index outside the palette, are
                    // skipped rather than failing the whole restore.
                    int index = n < indices.length ? indices[n] : -1;
                    n++;
                    if (index < 0 || index >= palette.size()) continue;
                    BlockState original = palette.get(index);
                    // Only blocks that differ from the original are set, so positions that were
                    // not changed get no update.
                    if (level.getBlockState(pos) != original) {
                        // betweenClosed hands out one reused mutable position, so an immutable
                        // copy is passed on.
                        BillboardPainter.set(level, pos.immutable(), original);
                    }
                }
            });
        }

        /** Original state at [pos], or null if none is recorded there. */
        BlockState original(BlockPos pos) {
            BlockPos min = wall.min();
            BlockPos size = wall.max().subtract(min).offset(1, 1, 1);
            // This must follow the same order as positions(): x fastest, then y, then z. For min
            // (0,0,0), max (3,4,0) and pos (2,1,0) the index is 2 + 4 × (1 + 5 × 0) = 6.
            int index = (pos.getX() - min.getX())
                + size.getX() * ((pos.getY() - min.getY()) + size.getY() * (pos.getZ() - min.getZ()));
            if (index < 0 || index >= indices.length) return null;
            int paletteIndex = indices[index];
            return paletteIndex < 0 || paletteIndex >= palette.size() ? null : palette.get(paletteIndex);
        }

        private static int volume(Wall wall) {
            BlockPos size = wall.max().subtract(wall.min()).offset(1, 1, 1);
            return size.getX() * size.getY() * size.getZ();
        }

        private static Iterable<BlockPos> positions(Wall wall) {
            return BlockPos.betweenClosed(wall.min(), wall.max());
        }
    }

    /** Entries are stored as a list of engine/backup pairs. */
    private record Stored(BlockPos engine, Entry entry) {
        static final Codec<Stored> CODEC = RecordCodecBuilder.create(i -> i.group(
            BlockPos.CODEC.fieldOf("engine").forGetter(Stored::engine),
            Entry.CODEC.fieldOf("backup").forGetter(Stored::entry)
        ).apply(i, Stored::new));
    }

    private static final Codec<Map<BlockPos, Entry>> MAP_CODEC = Stored.CODEC.listOf().xmap(
        list -> {
            Map<BlockPos, Entry> result = new HashMap<>();
            // If the same engine appears twice in the stored list, the later entry wins.
            list.forEach(s -> result.put(s.engine(), s.entry()));
            return result;
        },
        map -> map.entrySet().stream().map(e -> new Stored(e.getKey(), e.getValue())).toList()
    );

    public static final Codec<BackupData> CODEC = RecordCodecBuilder.create(i -> i.group(
        MAP_CODEC.optionalFieldOf("walls", Map.of()).forGetter(d -> d.walls)
    ).apply(i, BackupData::new));

    public static final SavedDataType<BackupData> TYPE = new SavedDataType<>(
        Billboard.id("wall_backups"),
        BackupData::new,
        CODEC,
        DataFixTypes.SAVED_DATA_COMMAND_STORAGE
    );

    private final Map<BlockPos, Entry> walls;
    /** Dimension the backups belong to; set on first access. */
    private ResourceKey<Level> dimension;

    public BackupData() {
        this(Map.of());
    }

    private BackupData(Map<BlockPos, Entry> walls) {
        // Map.of() cannot be changed, so the entries are copied into a HashMap.
        this.walls = new HashMap<>(walls);
    }

    public static BackupData get(ServerLevel level) {
        BackupData data = level.getDataStorage().computeIfAbsent(TYPE);
        // The dimension is not saved. A loaded instance gets it here on first access, and its
        // walls are registered with ProtectedAreas only at that point.
        if (data.dimension == null) {
            data.dimension = level.dimension();
            data.syncProtection();
        }
        return data;
    }

    /** Re-derive the in-memory protection list from the backups (runs on every change). */
    private void syncProtection() {
        if (dimension != null) {
            // Replaces the protected boxes for this dimension with the boxes of all backed-up
            // walls.
            ProtectedAreas.update(dimension, walls.values().stream().map(e -> e.wall().box()).toList());
        }
    }

    /** Original (pre-takeover) state of [pos] in the wall of [engine], or null. */
    public BlockState original(BlockPos engine, BlockPos pos) {
        Entry entry = walls.get(engine);
        return entry == null ? null : entry.original(pos);
    }

    public boolean has(BlockPos engine) {
        return walls.containsKey(engine);
    }

    public Wall wallOf(BlockPos engine) {
        Entry entry = walls.get(engine);
        return entry == null ? null : entry.wall();
    }

    /** True if [wall] overlaps the area of any wall other than the one of [engine]. */
    public boolean overlapsOther(BlockPos engine, Wall wall) {
        return walls.entrySet().stream()
            .anyMatch(e -> !e.getKey().equals(engine) && e.getValue().wall().box().intersects(wall.box()));
    }

    /** Record the original states of a wall just taken over. */
    public void backup(ServerLevel level, BlockPos engine, Wall wall) {
        // The key is made immutable because a mutable position that changed later would no longer
        // find its entry. A second backup for the same engine replaces the first.
        walls.put(engine.immutable(), Entry.capture(level, wall));
        setDirty();
        syncProtection();
    }

    /** Put the wall's original blocks back and drop its backup. Returns false if it had no backup. */
    public boolean restore(ServerLevel level, BlockPos engine) {
        Entry entry = walls.get(engine);
        if (entry == null) return false;
        // Blocks are put back before the entry is removed and protection is re-derived; afterwards
        // the area is no longer protected.
        entry.restore(level);
        walls.remove(engine);
        setDirty();
        syncProtection();
        return true;
    }
}
