// Stand-in for Minecraft's AbstractContainerMenu: slots, synced data, the cursor stack and the game's click rules.
// The host pairs a server menu with its client copy; broadcastChanges copies slot items and data values across.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    private final MenuType<?> menuType;
    private final List<ContainerData> data = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;
    private AbstractContainerMenu clientCopy;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    /** The 27 main slots in three rows, then the hotbar 58 pixels below the top row. */
    protected void addStandardInventorySlots(Container inventory, int x, int y) {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(inventory, 9 + row * 9 + column, x + column * 18, y + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(inventory, column, x + column * 18, y + 58));
        }
    }

    protected void addDataSlots(ContainerData values) {
        data.add(values);
    }

    protected static void checkContainerSize(Container container, int size) {
        if (container.getContainerSize() < size) throw new IllegalArgumentException("Container size " + container.getContainerSize() + " is smaller than expected " + size);
    }

    protected static void checkContainerDataCount(ContainerData values, int count) {
        if (values.getCount() < count) throw new IllegalArgumentException("Container data count " + values.getCount() + " is smaller than expected " + count);
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        this.carried = stack;
    }

    public abstract boolean stillValid(Player player);

    public abstract ItemStack quickMoveStack(Player player, int slotIndex);

    public boolean canDragTo(Slot slot) {
        return true;
    }

    /** The host's pairing: the client menu this server menu keeps up to date. */
    public void setClientCopy(AbstractContainerMenu clientCopy) {
        this.clientCopy = clientCopy;
    }

    /** Copies every slot's item and every data value to the client copy. */
    public void broadcastChanges() {
        if (clientCopy == null) return;
        for (int i = 0; i < slots.size(); i++) {
            clientCopy.slots.get(i).set(slots.get(i).getItem().copy());
        }
        for (int i = 0; i < data.size(); i++) {
            for (int value = 0; value < data.get(i).getCount(); value++) {
                clientCopy.data.get(i).set(value, data.get(i).get(value));
            }
        }
        clientCopy.carried = carried.copy();
    }

    /** A click on a slot (button 0 left, 1 right; for SWAP the hotbar slot). */
    public void clicked(int slotIndex, int button, ContainerInput input, Player player) {
        // Unlike the game, an index outside the slot list returns here before any input is
        // handled, so a click outside the window never drops the carried stack; the game throws it
        // out for index -999.
        if (slotIndex < 0 || slotIndex >= slots.size()) return;
        Slot slot = slots.get(slotIndex);
        Inventory inventory = player.getInventory();
        switch (input) {
            case PICKUP -> pickup(slot, button, player);
            case QUICK_MOVE -> {
                if (!slot.mayPickup(player)) return;
                ItemStack moved = quickMoveStack(player, slotIndex);
                while (!moved.isEmpty() && slot.getItem().is(moved.getItem())) {
                    moved = quickMoveStack(player, slotIndex);
                }
            }
            // Unlike the game, a hotbar stack larger than the slot's limit is left where it is;
            // the game moves in as many as fit.
            case SWAP -> {
                ItemStack hotbar = inventory.getItem(button);
                ItemStack inSlot = slot.getItem();
                if (hotbar.isEmpty() && !inSlot.isEmpty() && slot.mayPickup(player)) {
                    inventory.setItem(button, inSlot);
                    slot.setByPlayer(ItemStack.EMPTY);
                } else if (!hotbar.isEmpty() && slot.mayPlace(hotbar) && (inSlot.isEmpty() || slot.mayPickup(player))
                        && hotbar.getCount() <= slot.getMaxStackSize(hotbar)) {
                    inventory.setItem(button, inSlot);
                    slot.setByPlayer(hotbar);
                }
            }
        }
    }

    /**
     * Unlike the game, the item's own click behaviour, such as a bundle's, is never asked first,
     * and taking a stack from a slot runs no take hook.
     */
    private void pickup(Slot slot, int button, Player player) {
        ItemStack inSlot = slot.getItem();
        if (carried.isEmpty()) {
            if (!inSlot.isEmpty() && slot.mayPickup(player)) {
                carried = inSlot.split(button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2);
                slot.setByPlayer(inSlot.isEmpty() ? ItemStack.EMPTY : inSlot);
            }
        } else if (slot.mayPlace(carried)) {
            if (inSlot.isEmpty()) {
                slot.setByPlayer(carried.split(Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(carried))));
            } else if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                int room = slot.getMaxStackSize(carried) - inSlot.getCount();
                inSlot.grow(carried.split(Math.min(room, button == 0 ? carried.getCount() : 1)).getCount());
                slot.setChanged();
            } else if (slot.mayPickup(player) && carried.getCount() <= slot.getMaxStackSize(carried)) {
                ItemStack taken = inSlot;
                slot.setByPlayer(carried);
                carried = taken;
            }
        }
    }

    /** Moves the stack into the slots start (inclusive) to end (exclusive): onto equal stacks first, then into empty slots. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int n = 0; n < end - start && !stack.isEmpty(); n++) {
                Slot slot = slots.get(reverse ? end - 1 - n : start + n);
                ItemStack inSlot = slot.getItem();
                if (pass == 0 && !inSlot.isEmpty() && ItemStack.isSameItemSameComponents(inSlot, stack)) {
                    int room = slot.getMaxStackSize(stack) - inSlot.getCount();
                    if (room > 0) {
                        inSlot.grow(stack.split(room).getCount());
                        slot.setChanged();
                        moved = true;
                    }
                } else if (pass == 1 && inSlot.isEmpty() && slot.mayPlace(stack)) {
                    slot.setByPlayer(stack.split(slot.getMaxStackSize(stack)));
                    moved = true;
                }
            }
        }
        return moved;
    }
}
