// Stand-in for Minecraft's Bootstrap: registers the vanilla content before any mod starts.
package net.minecraft.server;

import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class Bootstrap {
    /** Loading the classes registers their content: blocks, then their items, then block entity types. */
    public static void bootStrap() {
        if (Blocks.AIR == null || Items.AIR == null || BlockEntityType.SIGN == null) throw new IllegalStateException("Bootstrap failed");
    }
}
