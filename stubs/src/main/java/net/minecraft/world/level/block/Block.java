// Stand-in for Minecraft's Block: a block type with its states, shape flags and the hooks the host calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.BlockHitResult;

public class Block implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_ALL = 3;

    private final Properties properties;
    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultState;

    public Block(Properties properties) {
        if (properties.id == null) throw new IllegalStateException("Block id not set");
        this.properties = properties;
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create();
        this.defaultState = stateDefinition.any();
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultState = state;
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }

    public Properties properties() {
        return properties;
    }

    public Component getName() {
        return Component.translatable("block." + properties.id.location().namespace() + "." + properties.id.location().path());
    }

    @Override
    public Item asItem() {
        Item item = BlockItem.byBlock(this);
        return item != null ? item : Items.AIR;
    }

    /** A player uses the block with the hand that holds nothing the block reacts to. */
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    /** A neighbour at the given position changed. */
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor, Orientation orientation, boolean movedByPiston) {
    }

    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
    }

    @Override
    public String toString() {
        return "Block{" + properties.id.location() + "}";
    }

    /** How a block behaves: its id, shape, light, ticking and redstone power. */
    public static class Properties {
        private ResourceKey<Block> id;
        private boolean fullCube = true;
        private boolean occludes = true;
        private int light;
        private boolean randomTicks;
        private boolean signal;

        public static Properties of() {
            return new Properties();
        }

        public Properties setId(ResourceKey<Block> id) {
            this.id = id;
            return this;
        }

        public Properties noCollision() {
            this.fullCube = false;
            this.occludes = false;
            return this;
        }

        public Properties noOcclusion() {
            this.occludes = false;
            return this;
        }

        /**
         * Takes one light level for every state of the block, unlike Minecraft, whose lightLevel
         * takes a function from block state to level so that states can glow differently.
         */
        public Properties lightLevel(int light) {
            this.light = light;
            return this;
        }

        public Properties randomTicks() {
            this.randomTicks = true;
            return this;
        }

        /** The block gives redstone power, as a block of redstone does. */
        public Properties signalSource() {
            this.signal = true;
            return this;
        }

        public boolean fullCube() {
            return fullCube;
        }

        public boolean occludes() {
            return occludes;
        }

        public int light() {
            return light;
        }

        public boolean ticksRandomly() {
            return randomTicks;
        }

        public boolean signal() {
            return signal;
        }
    }
}
