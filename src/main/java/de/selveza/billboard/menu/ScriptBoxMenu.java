package de.selveza.billboard.menu;

import de.selveza.billboard.ModMenus;
import de.selveza.billboard.script.ScriptBoxBlockEntity;

import io.netty.buffer.ByteBuf;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/// GUI for a script box: it has no slots, and the editing goes through packets.
///
/// The state the screen shows arrives by [ScriptBoxStatePayload]; this menu pushes it
/// whenever the box's version differs from the one last sent to this player.
public class ScriptBoxMenu extends AbstractContainerMenu {
    /// the screen only needs the box's position; the state arrives by [ScriptBoxStatePayload]
    public record OpenData(BlockPos pos) {
        public static final StreamCodec<ByteBuf, OpenData> STREAM_CODEC = BlockPos.STREAM_CODEC.map(OpenData::new, OpenData::pos);
    }

    private final ScriptBoxBlockEntity box;
    private final Player player;
    /**
     * Starts at -1 so the first broadcastChanges sends the state, unless the version itself is -1.
     */
    private int sentVersion = -1; // the box version last sent to this player

    public ScriptBoxMenu(int containerId, Inventory playerInventory, OpenData data) {
        // The cast picks the box constructor instead of this one.
        this(containerId, playerInventory, (ScriptBoxBlockEntity) null); // no box on the client
    }

    public ScriptBoxMenu(int containerId, Inventory playerInventory, ScriptBoxBlockEntity box) {
        super(ModMenus.SCRIPT_BOX, containerId);
        this.box = box;
        this.player = playerInventory.player;
    }

    /// the box; null on the client
    public ScriptBoxBlockEntity box() {
        return box;
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        // push the state only when its version changed since the last send
        if (box != null && player instanceof ServerPlayer serverPlayer && box.version() != sentVersion) {
            sentVersion = box.version();
            // Built per player, since statePayload takes the player.
            ServerPlayNetworking.send(serverPlayer, box.statePayload(serverPlayer));
        }
    }

    @Override
    public boolean stillValid(Player player) {
        // The client has no box, so there it stays valid and the server decides when to close.
        return box == null || Container.stillValidBlockEntity(box, player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        return ItemStack.EMPTY; // no slots: there is nothing an item could do here
    }
}
