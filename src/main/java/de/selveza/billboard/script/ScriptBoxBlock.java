/*
 * Gives the script box block its behaviour. Each placed box carries a ScriptBoxBlockEntity and a
 * STATE block property that starts at STOPPED. On the server the world ticks the entity through
 * ScriptBoxBlockEntity.serverTick. Using the block opens the entity's menu for a server player.
 * Placing it records the placer's UUID in the entity.
 */
package de.selveza.billboard.script;

import de.selveza.billboard.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

/** The Script Box block; its STATE shows whether the program is stopped, running or failed. */
public class ScriptBoxBlock extends Block implements EntityBlock {
    /**
     * Built from the enum class, so every ScriptState constant is an allowed value. The field is
     * public, so other code can read or set it on a BlockState.
     */
    public static final EnumProperty<ScriptState> STATE = EnumProperty.create("state", ScriptState.class);

    public ScriptBoxBlock(Properties properties) {
        super(properties);
        // setValue needs STATE in the state definition. The Block constructor calls
        // createBlockStateDefinition during super(properties), so by this line the definition
        // already holds STATE.
        registerDefaultState(stateDefinition.any().setValue(STATE, ScriptState.STOPPED));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(STATE);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ScriptBoxBlockEntity(pos, state);
    }

    /**
     * Checking the type before returning a ticker keeps the cast to ScriptBoxBlockEntity in the
     * lambda valid.
     */
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Programs run on the server only.
        return level.isClientSide() || type != ModBlockEntities.SCRIPT_BOX ? null
            : (tickLevel, pos, tickState, box) -> ScriptBoxBlockEntity.serverTick(tickLevel, pos, tickState, (ScriptBoxBlockEntity) box);
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The box opens only for a ServerPlayer, so on the client nothing opens, yet SUCCESS is
        // returned on both sides.
        if (level.getBlockEntity(pos) instanceof ScriptBoxBlockEntity box && player instanceof ServerPlayer serverPlayer) {
            serverPlayer.openMenu(box);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        // The player who places the box owns it.
        if (placer != null && level.getBlockEntity(pos) instanceof ScriptBoxBlockEntity box) {
            // When no living entity placed the block, placer is null and no owner is recorded.
            box.placedBy(placer.getUUID());
        }
    }
}
