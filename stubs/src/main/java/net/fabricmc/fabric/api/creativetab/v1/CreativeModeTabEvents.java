// Stand-in for Fabric API's CreativeModeTabEvents: listeners add items to a creative tab's contents.
package net.fabricmc.fabric.api.creativetab.v1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

public final class CreativeModeTabEvents {
    private static final Map<ResourceKey<CreativeModeTab>, Event<ModifyOutput>> EVENTS = new HashMap<>();

    public static Event<ModifyOutput> modifyOutputEvent(ResourceKey<CreativeModeTab> tab) {
        return EVENTS.computeIfAbsent(tab, _ -> new Event<>());
    }

    /** The host's view of a tab: the stacks its listeners put in, in order. */
    public static List<ItemStack> contents(ResourceKey<CreativeModeTab> tab) {
        List<ItemStack> stacks = new ArrayList<>();
        modifyOutputEvent(tab).listeners().forEach(l -> l.modifyOutput(item -> stacks.add(new ItemStack(item))));
        return stacks;
    }

    public interface ModifyOutput {
        void modifyOutput(CreativeModeTab.Output output);
    }
}
