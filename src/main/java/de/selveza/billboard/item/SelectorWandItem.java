package de.selveza.billboard.item;

import de.selveza.billboard.ModComponents;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Selects a region by two corner blocks.
 *
 * <ul>
 *   <li><b>Click</b> a block — sets the first corner, then the second. Clicking after both are set
 *   starts a new selection.</li>
 *   <li><b>Shift-click</b> — forget both corners.</li>
 *   <li><b>Hold</b> it in the main hand to see the size of the selection; before the second corner is
 *   set, the block being aimed at is used.</li>
 * </ul>
 */
public class SelectorWandItem extends Item {
    /** How far to look for the aimed-at block while previewing. */
    private static final double PREVIEW_RANGE = 64.0;

    public SelectorWandItem(final Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(final UseOnContext context) {
        final Player player = context.getPlayer();
        // With no player there is no one to message or select for, so the default handling
        // applies.
        if (player == null) {
            return InteractionResult.PASS;
        }

        // Checked before the client-side return so both sides agree on SUCCESS. clear writes the
        // stack only on the server.
        if (player.isShiftKeyDown()) {
            return clear(context.getLevel(), player, context.getItemInHand());
        }

        // The client returns success without touching the stack. The server stores the corners.
        if (context.getLevel().isClientSide()) {
            return InteractionResult.SUCCESS;
        }

        final ItemStack stack = context.getItemInHand();
        final WandCorners corners = stack.getOrDefault(ModComponents.WAND_CORNERS, WandCorners.EMPTY);
        // immutable() keeps a possibly mutable clicked position from changing after it is stored.
        final GlobalPos clicked = GlobalPos.of(context.getLevel().dimension(), context.getClickedPos().immutable());
        final BlockPos pos = clicked.pos();

        // Starts over when no corner is set, or when both are set, so a third click begins a new
        // selection.
        if (corners.first().isEmpty() || corners.isComplete()) {
            stack.set(ModComponents.WAND_CORNERS, new WandCorners(Optional.of(clicked), Optional.empty()));
            player.sendOverlayMessage(Component.translatable(
                    "message.billboard.corner1", pos.getX(), pos.getY(), pos.getZ()));
        } else {
            stack.set(ModComponents.WAND_CORNERS, new WandCorners(corners.first(), Optional.of(clicked)));
            player.sendOverlayMessage(Component.translatable(
                    "message.billboard.corner2", pos.getX(), pos.getY(), pos.getZ()));
        }

        return InteractionResult.SUCCESS;
    }

    @Override
    public InteractionResult use(final Level level, final Player player, final InteractionHand hand) {
        if (player.isShiftKeyDown()) {
            return clear(level, player, player.getItemInHand(hand));
        }
        return InteractionResult.PASS;
    }

    private InteractionResult clear(final Level level, final Player player, final ItemStack stack) {
        if (!level.isClientSide()) {
            stack.set(ModComponents.WAND_CORNERS, WandCorners.EMPTY);
            player.sendOverlayMessage(Component.translatable("message.billboard.cleared"));
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * While held in the main hand, show the size of the selection every five ticks. Until the second
     * corner is set, the block the player aims at stands in for it.
     */
    @Override
    public void inventoryTick(final ItemStack stack, final ServerLevel level, final Entity owner,
                              final EquipmentSlot slot) {
        if (slot != EquipmentSlot.MAINHAND || !(owner instanceof final ServerPlayer player)) {
            return;
        }
        // Every fifth tick, which is four updates a second at 20 ticks per second.
        if (level.getGameTime() % 5 != 0) {
            return;
        }

        final WandCorners corners = stack.getOrDefault(ModComponents.WAND_CORNERS, WandCorners.EMPTY);
        // No preview when the first corner is unset or lies in another dimension.
        if (corners.first().isEmpty() || !corners.first().get().dimension().equals(level.dimension())) {
            return;
        }
        final BlockPos first = corners.first().get().pos();

        final BlockPos second;
        if (corners.second().isPresent()) {
            // A second corner in another dimension gives no preview either.
            if (!corners.second().get().dimension().equals(level.dimension())) {
                return;
            }
            second = corners.second().get().pos();
        } else {
            // Passing false means fluids are not hit, only solid blocks.
            final HitResult hit = player.pick(PREVIEW_RANGE, 1.0f, false);
            // The type is checked as well, because a miss can still come back as a BlockHitResult.
            if (!(hit instanceof final BlockHitResult blockHit) || hit.getType() != HitResult.Type.BLOCK) {
                player.sendOverlayMessage(Component.translatable("message.billboard.aim_corner2"));
                return;
            }
            second = blockHit.getBlockPos();
        }

        player.sendOverlayMessage(sizeMessage(first, second, corners.isComplete()));
    }

    private static Component sizeMessage(final BlockPos from, final BlockPos to, final boolean held) {
        // Spans are inclusive. Corners at x=2 and x=5 span 4 blocks, and a single block spans 1.
        final int spanX = Math.abs(from.getX() - to.getX()) + 1;
        final int spanY = Math.abs(from.getY() - to.getY()) + 1;
        final int spanZ = Math.abs(from.getZ() - to.getZ()) + 1;
        // A flat wall needs an X or Z span of 1. A 3×2×4 box is not flat.
        if (spanX > 1 && spanZ > 1) {
            return Component.translatable("message.billboard.size_not_flat", spanX, spanY, spanZ);
        }
        // The horizontal span that is not 1 is the width. spanX=1 with spanZ=6 gives a width of 6.
        final int width = Math.max(spanX, spanZ);
        // size_done is shown once both corners are set. Otherwise the aimed-at block is only a
        // preview.
        return Component.translatable(held ? "message.billboard.size_done" : "message.billboard.size", width, spanY);
    }
}
