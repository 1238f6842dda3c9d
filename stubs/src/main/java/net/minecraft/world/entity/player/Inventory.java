// Stand-in for Minecraft's Inventory: a player's 36 slots, 0 to 8 being the hotbar, and the selected one.
package net.minecraft.world.entity.player;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

public class Inventory extends SimpleContainer {
    public final Player player;
    private int selected;

    public Inventory(Player player) {
        super(36);
        this.player = player;
    }

    public void setSelectedSlot(int slot) {
        this.selected = slot;
    }

    public int getSelectedSlot() {
        return selected;
    }

    public ItemStack getSelectedItem() {
        return getItem(selected);
    }

    @Override
    public boolean stillValid(Player player) {
        return player == this.player;
    }
}
