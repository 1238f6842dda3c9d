// Stand-in for Minecraft's Item.TooltipContext (kept outside Item): where a tooltip is built; the mod reads nothing of it.
package net.minecraft.world.item;

public record TooltipContext() {
}
