// Stand-in for Minecraft's CreativeModeTab: a tab of the creative inventory, filled through its output.
package net.minecraft.world.item;

import net.minecraft.world.level.ItemLike;

public final class CreativeModeTab {
    public interface Output {
        void accept(ItemLike item);
    }
}
