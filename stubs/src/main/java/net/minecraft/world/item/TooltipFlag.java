// Stand-in for Minecraft's TooltipFlag: which kind of tooltip is built; the host builds only normal ones.
package net.minecraft.world.item;

public enum TooltipFlag {
    NORMAL
}
