// Stand-in for Minecraft's Orientation: the direction a neighbour update travels; the host sends none (null).
package net.minecraft.world.level.redstone;

public final class Orientation {
}
