// Stand-in for Minecraft's CommandBuildContext: what commands may look up while they are built; the host offers nothing more.
package net.minecraft.commands;

public interface CommandBuildContext {
}
