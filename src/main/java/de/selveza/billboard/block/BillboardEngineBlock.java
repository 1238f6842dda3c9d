/*
 * Gives the engine block its behaviour; the block holds no state, and all state lives in its
 * BillboardEngineBlockEntity. On the server the world ticks that entity through its static
 * serverTick. Using the block with an empty hand opens the entity's menu for a server player. Each
 * neighbour change recomputes the entity's powered flag from the entity's own hasSignal.
 */
package de.selveza.billboard.block;

import de.selveza.billboard.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.BlockHitResult;

/** The Billboard Engine block: holds a {@link BillboardEngineBlockEntity}, opens its menu and passes on redstone. */
public class BillboardEngineBlock extends Block implements EntityBlock {

    public BillboardEngineBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BillboardEngineBlockEntity(pos, state);
    }

    /**
     * The type comparison guards the cast in the lambda: a ticker is only returned for the
     * engine's own block entity type, so the cast to BillboardEngineBlockEntity holds.
     */
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the server ticks the engine.
        return level.isClientSide() || type != ModBlockEntities.BILLBOARD_ENGINE ? null
            : (tickLevel, pos, tickState, engine) -> BillboardEngineBlockEntity.serverTick(tickLevel, pos, tickState, (BillboardEngineBlockEntity) engine);
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The menu opens only when the block entity is an engine and the player is a ServerPlayer,
        // so nothing opens on the client. SUCCESS is still returned on both sides.
        if (level.getBlockEntity(pos) instanceof BillboardEngineBlockEntity engine && player instanceof ServerPlayer serverPlayer) {
            serverPlayer.openMenu(engine);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor, Orientation orientation, boolean movedByPiston) {
        // A change next to the engine may switch its power on or off.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof BillboardEngineBlockEntity engine) {
            // The flag is set from the current signal, not toggled, so repeated updates with
            // unchanged power write the same value again.
            engine.setPowered(engine.hasSignal());
        }
    }
}
