// Stand-in for Minecraft's BlockGetter: something that has blocks at positions.
package net.minecraft.world.level;

public interface BlockGetter {
}
