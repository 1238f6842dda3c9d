// Stand-in for Minecraft's BlockEntityType: the kind of block entity that the blocks it is bound to carry.
package net.minecraft.world.level.block.entity;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockEntityType<T extends BlockEntity> {
    public static final BlockEntityType<SignBlockEntity> SIGN = register("sign", Blocks.OAK_SIGN);
    public static final BlockEntityType<BlockEntity> CHEST = register("chest", Blocks.CHEST);

    private final Set<Block> blocks;

    public BlockEntityType(Set<Block> blocks) {
        this.blocks = blocks;
    }

    private static <T extends BlockEntity> BlockEntityType<T> register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, Identifier.parse(name), new BlockEntityType<>(Set.of(block)));
    }

    /** Whether this type belongs to the block of that state. */
    public boolean isValid(BlockState state) {
        return blocks.contains(state.getBlock());
    }

    public interface BlockEntitySupplier<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }
}
