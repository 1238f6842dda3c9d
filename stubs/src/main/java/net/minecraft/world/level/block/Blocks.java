// Stand-in for Minecraft's Blocks: the few vanilla blocks the jobs need, each with its block item.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class Blocks {
    public static final Block AIR = register("air", Block.Properties.of().noCollision());
    public static final Block STONE = register("stone", Block.Properties.of());
    public static final Block WHITE_WOOL = register("white_wool", Block.Properties.of());
    public static final Block RED_WOOL = register("red_wool", Block.Properties.of());
    public static final Block BLACK_WOOL = register("black_wool", Block.Properties.of());
    public static final Block REDSTONE_BLOCK = register("redstone_block", Block.Properties.of().signalSource());
    /**
     * Sand here only implements Fallable and schedules nothing, so it stays put when unsupported,
     * unlike Minecraft, where it drops as a falling block entity.
     */
    public static final Block SAND = Registry.register(BuiltInRegistries.BLOCK, Identifier.parse("sand"), new FallingBlock(properties("sand")));
    public static final Block OAK_SIGN = Registry.register(BuiltInRegistries.BLOCK, Identifier.parse("oak_sign"),
            new HolderBlock(properties("oak_sign").noCollision(), SignBlockEntity::new));
    /**
     * The chest's block entity is a plain BlockEntity with no container, unlike Minecraft, where
     * it is a ChestBlockEntity with 27 slots.
     */
    public static final Block CHEST = Registry.register(BuiltInRegistries.BLOCK, Identifier.parse("chest"),
            new HolderBlock(properties("chest").noOcclusion(), (pos, state) -> new BlockEntity(BlockEntityType.CHEST, pos, state)));

    static {
        register("grass_block", Block.Properties.of().randomTicks());
        register("glass", Block.Properties.of().noOcclusion());
        register("glowstone", Block.Properties.of().lightLevel(15));
        for (String colour : new String[] {"white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray",
                "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"}) {
            if (BuiltInRegistries.BLOCK.getOptional(Identifier.parse(colour + "_wool")).isEmpty()) register(colour + "_wool", Block.Properties.of());
            register(colour + "_concrete", Block.Properties.of());
        }
    }

    private static Block.Properties properties(String name) {
        return Block.Properties.of().setId(ResourceKey.create(Registries.BLOCK, Identifier.parse(name)));
    }

    private static Block register(String name, Block.Properties properties) {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.parse(name),
                new Block(properties.setId(ResourceKey.create(Registries.BLOCK, Identifier.parse(name)))));
    }

    /** A block that falls, as sand does. */
    private static final class FallingBlock extends Block implements Fallable {
        FallingBlock(Properties properties) {
            super(properties);
        }
    }

    /** A block with a block entity, as a sign or a chest has. */
    private static final class HolderBlock extends Block implements EntityBlock {
        private final BlockEntityType.BlockEntitySupplier<?> factory;

        HolderBlock(Properties properties, BlockEntityType.BlockEntitySupplier<?> factory) {
            super(properties);
            this.factory = factory;
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return factory.create(pos, state);
        }
    }
}
