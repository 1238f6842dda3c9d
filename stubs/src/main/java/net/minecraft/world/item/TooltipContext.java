// Stand-in for Minecraft's Item.TooltipContext (kept outside Item): the level a tooltip is built in.
package net.minecraft.world.item;

import net.minecraft.world.level.Level;

public record TooltipContext(Level level) {
}
