// Stand-in for Minecraft's ServerPlayer: a player on the server, with operator level, menus and the host's verbs
// (use an item on a block or in the air, break a block).
package net.minecraft.server.level;

import io.netty.buffer.Unpooled;

import java.util.UUID;

import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.menu.v1.ExtendedMenuProvider;
import net.fabricmc.fabric.api.menu.v1.ExtendedMenuType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private final int opLevel;
    private int nextContainerId;

    public ServerPlayer(MinecraftServer server, ServerLevel level, UUID uuid, String name, int opLevel) {
        super(level, uuid, name);
        this.server = server;
        this.opLevel = opLevel;
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public MinecraftServer getServer() {
        return server;
    }

    public PermissionSet permissions() {
        return new PermissionSet(opLevel);
    }

    /**
     * Opens the provider's menu. For an extended provider the opening data goes through the menu type's
     * stream codec and the client menu is built from the decoded copy; with a client its screen opens.
     */
    public void openMenu(MenuProvider provider) {
        closeContainer();
        int id = ++nextContainerId;
        AbstractContainerMenu menu = provider.createMenu(id, getInventory(), this);
        containerMenu = menu;
        Minecraft client = localClient();
        if (client != null && provider instanceof ExtendedMenuProvider<?> extended && menu.getType() instanceof ExtendedMenuType<?, ?> type) {
            AbstractContainerMenu copy = openOnClient(type, id, extended, client);
            menu.setClientCopy(copy);
            MenuScreens.open(copy, provider.getDisplayName());
            menu.broadcastChanges();
        }
    }

    @SuppressWarnings("unchecked")
    private <D> AbstractContainerMenu openOnClient(ExtendedMenuType<?, D> type, int id, ExtendedMenuProvider<?> provider, Minecraft client) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        type.streamCodec().encode(buf, (D) provider.getScreenOpeningData(this));
        return type.create(id, client.player.getInventory(), type.streamCodec().decode(buf));
    }

    /** Closes the menu, and its screen on this player's client. */
    public void closeContainer() {
        Minecraft client = localClient();
        if (containerMenu != null && client != null) client.setScreen(null);
        containerMenu = null;
    }

    /** The client whose local player this is, or null. */
    private Minecraft localClient() {
        Minecraft client = Minecraft.getInstance();
        return client != null && client.serverPlayer() == this ? client : null;
    }

    /**
     * The host's verb: use the hand on a block face. The block's own use (main hand only) comes first, skipped when
     * the player sneaks holding an item; when the block passes, the item's use on it.
     */
    public InteractionResult useItemOn(InteractionHand hand, BlockPos pos, Direction face) {
        BlockHitResult hit = new BlockHitResult(pos, face, false);
        ItemStack stack = getItemInHand(hand);
        if (hand == InteractionHand.MAIN_HAND && !(isShiftKeyDown() && !stack.isEmpty())) {
            BlockState state = level().getBlockState(pos);
            InteractionResult result = state.getBlock().useWithoutItem(state, level(), pos, this, hit);
            if (result != InteractionResult.PASS) return result;
        }
        return stack.getItem().useOn(new UseOnContext(this, hand, hit));
    }

    /** The host's verb: use the item in hand in the air. */
    public InteractionResult useItem(InteractionHand hand) {
        return getItemInHand(hand).getItem().use(level(), this, hand);
    }

    /** The host's verb: break a block, if every BEFORE listener allows it. */
    public boolean destroyBlock(BlockPos pos) {
        BlockState state = level().getBlockState(pos);
        for (PlayerBlockBreakEvents.Before listener : PlayerBlockBreakEvents.BEFORE.listeners()) {
            if (!listener.beforeBlockBreak(level(), this, pos, state, level().getBlockEntity(pos))) return false;
        }
        return level().setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    /**
     * Each tick every stack in the inventory gets its inventory tick (the selected one as the main hand); an open
     * menu closes once invalid, else broadcasts its changes.
     */
    public void tick() {
        for (int slot = 0; slot < getInventory().getContainerSize(); slot++) {
            ItemStack stack = getInventory().getItem(slot);
            if (!stack.isEmpty()) {
                stack.getItem().inventoryTick(stack, level(), this, slot == getInventory().getSelectedSlot() ? EquipmentSlot.MAINHAND : null);
            }
        }
        if (containerMenu != null && !containerMenu.stillValid(this)) closeContainer();
        if (containerMenu != null) containerMenu.broadcastChanges();
    }
}
