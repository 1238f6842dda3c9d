// Stand-in for Minecraft's MenuType: the kind of a menu, used to find its screen on the client.
package net.minecraft.world.inventory;

public class MenuType<T extends AbstractContainerMenu> {
}
