// Stand-in for Minecraft's CreativeModeTabs: the keys of the creative tabs the mod names.
package net.minecraft.world.item;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class CreativeModeTabs {
    public static final ResourceKey<CreativeModeTab> TOOLS_AND_UTILITIES = ResourceKey.create(
            ResourceKey.<CreativeModeTab>createRegistryKey(Identifier.parse("creative_mode_tab")), Identifier.parse("tools_and_utilities"));
}
