// Stand-in for Minecraft's DataFixTypes: names the kind of saved data for upgrades; the host upgrades nothing.
package net.minecraft.util.datafix;

public enum DataFixTypes {
    SAVED_DATA_COMMAND_STORAGE
}
