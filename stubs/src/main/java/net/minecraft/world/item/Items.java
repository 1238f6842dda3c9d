// Stand-in for Minecraft's Items: the empty item and a block item for every vanilla block of the host.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item AIR = Registry.register(BuiltInRegistries.ITEM, Identifier.parse("air"),
            new Item(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, Identifier.parse("air")))));

    static {
        Block air = Blocks.AIR;
        // Each block but air gets a plain BlockItem under its own id, whereas the game gives some
        // blocks special item kinds.
        for (Block block : BuiltInRegistries.BLOCK.values()) {
            Identifier id = BuiltInRegistries.BLOCK.getKey(block);
            if (block != air) {
                Registry.register(BuiltInRegistries.ITEM, id, new BlockItem(block, new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id)).useBlockDescriptionPrefix()));
            }
        }
    }
}
