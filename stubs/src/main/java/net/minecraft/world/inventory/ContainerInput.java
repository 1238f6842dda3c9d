// Stand-in for Minecraft's ContainerInput: the kinds of menu click.
package net.minecraft.world.inventory;

public enum ContainerInput {
    /** A plain click: take, place, merge or swap with the cursor. */
    PICKUP,
    /** A shift-click. */
    QUICK_MOVE,
    /** A hotbar number key over a slot; the button is the hotbar slot. */
    SWAP
}
