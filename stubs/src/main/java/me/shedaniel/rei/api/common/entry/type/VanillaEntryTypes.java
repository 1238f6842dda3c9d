// Stand-in for REI's VanillaEntryTypes: the entry types of Minecraft's own values.
package me.shedaniel.rei.api.common.entry.type;

import net.minecraft.world.item.ItemStack;

public final class VanillaEntryTypes {
    public static final EntryType<ItemStack> ITEM = new EntryType<>();
}
