// Stand-in for Minecraft's Level: blocks and block entities by position, game time, redstone and loaded areas.
// A client level (clientSide true) holds no blocks of its own.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.redstone.Orientation;

public class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.parse("overworld"));

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    protected final Map<BlockPos, BlockState> blocks = new HashMap<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Set<BlockPos> unloaded = new HashSet<>();
    private final List<ItemStack> drops = new ArrayList<>();
    protected long gameTime;

    public Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public MinecraftServer getServer() {
        return null;
    }

    public long getGameTime() {
        return gameTime;
    }

    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /**
     * Replaces the block. A block entity of another block is told (preRemoveSideEffects) and removed; a block
     * with a block entity gets a new one; with flag 1 the six neighbours hear of the change.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockPos at = pos.immutable();
        BlockState old = getBlockState(at);
        if (old == state) return false;
        BlockEntity oldEntity = blockEntities.get(at);
        if (oldEntity != null && old.getBlock() != state.getBlock()) {
            oldEntity.preRemoveSideEffects(at, old);
            blockEntities.remove(at);
            oldEntity.setRemoved();
        }
        if (state.isAir()) blocks.remove(at);
        else blocks.put(at, state);
        BlockEntity entity = blockEntities.get(at);
        if (entity != null) {
            entity.setBlockState(state);
        } else if (state.getBlock() instanceof EntityBlock entityBlock) {
            addBlockEntity(entityBlock.newBlockEntity(at, state));
        }
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
            for (Direction direction : Direction.values()) {
                neighborChanged(at.relative(direction), state.getBlock(), null);
            }
        }
        return true;
    }

    protected void addBlockEntity(BlockEntity entity) {
        entity.setLevel(this);
        blockEntities.put(entity.getBlockPos(), entity);
    }

    /** Tells the block at pos that a neighbour changed. */
    public void neighborChanged(BlockPos pos, Block neighbor, Orientation orientation) {
        BlockState state = getBlockState(pos);
        state.getBlock().neighborChanged(state, this, pos, neighbor, orientation, false);
    }

    /** Whether the block at pos gives redstone power towards the given side. */
    public boolean hasSignal(BlockPos pos, Direction direction) {
        return getBlockState(pos).isSignalSource();
    }

    public boolean isLoaded(BlockPos pos) {
        return !unloaded.contains(pos);
    }

    /** The host's control: marks a position as unloaded or loaded again. */
    public void setLoaded(BlockPos pos, boolean loaded) {
        if (loaded) unloaded.remove(pos);
        else unloaded.add(pos.immutable());
    }

    /** Items dropped into this level. */
    public List<ItemStack> getDrops() {
        return drops;
    }
}
