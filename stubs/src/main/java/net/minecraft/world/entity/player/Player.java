// Stand-in for Minecraft's Player: inventory, hands, shift key, aim, the open menu and the messages shown to them.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public class Player extends LivingEntity {
    /** The menu the player has open, or null. */
    public AbstractContainerMenu containerMenu;
    private final Inventory inventory = new Inventory(this);
    private final String name;
    private boolean shiftKeyDown;
    private BlockHitResult aim;
    private final List<Component> chat = new ArrayList<>();
    private final List<Component> overlay = new ArrayList<>();

    public Player(Level level, UUID uuid, String name) {
        super(level, uuid);
        this.name = name;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Component getName() {
        return Component.literal(name);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return inventory.getSelectedItem();
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean down) {
        this.shiftKeyDown = down;
    }

    /** The host's aim: the block and face the player looks at, or null for the sky. */
    public void setAim(BlockHitResult aim) {
        this.aim = aim;
    }

    /** What the aim hits: the block the host set, or a miss. */
    public HitResult pick(double range, float partialTick, boolean fluids) {
        return aim != null ? aim : new BlockHitResult(null, null, true);
    }

    public void sendSystemMessage(Component message) {
        chat.add(message);
        System.out.println("[" + name + "] " + message.getString());
    }

    public void sendOverlayMessage(Component message) {
        overlay.add(message);
    }

    /** Chat messages received, oldest first. */
    public List<Component> chat() {
        return chat;
    }

    /** Overlay messages received, oldest first. */
    public List<Component> overlay() {
        return overlay;
    }
}
