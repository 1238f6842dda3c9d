// Stand-in for Minecraft's ServerLevel: a level on the server that ticks its block entities and keeps saved data.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private long dayTime;

    /** A level of the server, filled from its saved tree when one is given. */
    @SuppressWarnings("unchecked")
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Map<String, Object> saved) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage((Map<String, Object>) saved.getOrDefault("data", Map.of()));
        gameTime = saved.get("game_time") instanceof Number n ? n.longValue() : 0;
        dayTime = saved.get("day_time") instanceof Number n ? n.longValue() : 0;
        for (Object entry : (List<Object>) saved.getOrDefault("blocks", List.of())) {
            Map<String, Object> block = (Map<String, Object>) entry;
            blocks.put(BlockPos.CODEC.decode(block.get("pos")), BlockState.CODEC.decode(block.get("state")));
        }
        for (Object entry : (List<Object>) saved.getOrDefault("block_entities", List.of())) {
            Map<String, Object> data = (Map<String, Object>) entry;
            BlockPos pos = BlockPos.CODEC.decode(data.get("pos"));
            if (getBlockState(pos).getBlock() instanceof EntityBlock block) {
                BlockEntity entity = block.newBlockEntity(pos, getBlockState(pos));
                addBlockEntity(entity);
                entity.loadWithComponents(new ValueInput(data));
            }
        }
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    /** The time of day of the overworld's clock, in ticks. */
    public long getOverworldClockTime() {
        return server.overworld().dayTime;
    }

    /** One tick: the clocks advance, then every block entity of its own block whose block gives a ticker is ticked. */
    @SuppressWarnings("unchecked")
    public void tick() {
        gameTime++;
        dayTime++;
        for (BlockEntity entity : new ArrayList<>(blockEntities.values())) {
            BlockState state = getBlockState(entity.getBlockPos());
            if (!entity.isRemoved() && entity.getType().isValid(state) && state.getBlock() instanceof EntityBlock block) {
                // The ticker is asked of the block on every tick in this stub, whereas Minecraft
                // binds it once when the block entity is placed and then checks each tick that the
                // type still fits the block.
                BlockEntityTicker<BlockEntity> ticker = block.getTicker(this, state, (BlockEntityType<BlockEntity>) entity.getType());
                if (ticker != null) ticker.tick(this, entity.getBlockPos(), state, entity);
            }
        }
    }

    /** The level as a plain tree: clocks, blocks, block entities (saveAdditional) and saved data (their codecs). */
    public Map<String, Object> save() {
        Map<String, Object> tree = new LinkedHashMap<>();
        tree.put("game_time", gameTime);
        tree.put("day_time", dayTime);
        List<Object> savedBlocks = new ArrayList<>();
        blocks.forEach((pos, state) -> savedBlocks.add(Map.of("pos", BlockPos.CODEC.encode(pos), "state", BlockState.CODEC.encode(state))));
        tree.put("blocks", savedBlocks);
        List<Object> entities = new ArrayList<>();
        for (BlockEntity entity : blockEntities.values()) {
            Map<String, Object> data = new LinkedHashMap<>();
            // No type id is stored here, unlike Minecraft's saved block entities. On load, the
            // type comes from whatever block stands at the saved position.
            entity.saveWithoutMetadata(new ValueOutput(data));
            data.put("pos", BlockPos.CODEC.encode(entity.getBlockPos()));
            entities.add(data);
        }
        tree.put("block_entities", entities);
        tree.put("data", dataStorage.save());
        return tree;
    }
}
