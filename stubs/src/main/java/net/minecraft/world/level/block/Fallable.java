// Stand-in for Minecraft's Fallable: a block that falls when nothing holds it.
package net.minecraft.world.level.block;

public interface Fallable {
}
