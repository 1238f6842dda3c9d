// Stand-in for Minecraft's BlockEntityType: makes the block entity of the blocks it is bound to.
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
    public static final BlockEntityType<SignBlockEntity> SIGN = register("sign", SignBlockEntity::new, Blocks.OAK_SIGN);
    public static final BlockEntityType<BlockEntity> CHEST = register("chest", (pos, state) -> new BlockEntity(BlockEntityType.CHEST, pos, state), Blocks.CHEST);

    private final BlockEntitySupplier<? extends T> factory;
    private final Set<Block> blocks;

    public BlockEntityType(BlockEntitySupplier<? extends T> factory, Set<Block> blocks) {
        this.factory = factory;
        this.blocks = blocks;
    }

    private static <T extends BlockEntity> BlockEntityType<T> register(String name, BlockEntitySupplier<T> factory, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, Identifier.parse(name), new BlockEntityType<>(factory, Set.of(block)));
    }

    public T create(BlockPos pos, BlockState state) {
        return factory.create(pos, state);
    }

    /** Whether this type belongs to the block of that state. */
    public boolean isValid(BlockState state) {
        return blocks.contains(state.getBlock());
    }

    public interface BlockEntitySupplier<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }
}
