// Stand-in for Fabric API's ItemTooltipCallback: listeners that add lines to an item's tooltip on the client
// (Minecraft.tooltipOf calls them).
package net.fabricmc.fabric.api.client.item.v1;

import java.util.List;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipContext;
import net.minecraft.world.item.TooltipFlag;

public interface ItemTooltipCallback {
    Event<ItemTooltipCallback> EVENT = new Event<>();

    void getTooltip(ItemStack stack, TooltipContext context, TooltipFlag flag, List<Component> lines);
}
