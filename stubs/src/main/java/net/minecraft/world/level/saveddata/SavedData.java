// Stand-in for Minecraft's SavedData: data kept with a level. The host saves every such object with the world, so
// marking one dirty needs no flag.
package net.minecraft.world.level.saveddata;

public abstract class SavedData {
    public void setDirty() {
    }
}
