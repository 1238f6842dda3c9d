/*
 * Registers the Selector Wand as one unstackable item under the mod's namespace, and initialize
 * adds it to the tools and utilities creative tab.
 */
package de.selveza.billboard;

import de.selveza.billboard.item.SelectorWandItem;
import de.selveza.billboard.item.WandCorners;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;

public class ModItems {
	public static final Item SELECTOR_WAND = register("selector_wand");

	private static Item register(String name) {
		// The same key is set on the properties through setId and used for registration, so the
		// item's id and its registry entry agree.
		ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Billboard.id(name));
		Item.Properties properties = new Item.Properties().stacksTo(1)
				// Every new wand starts with no corners marked.
				.component(ModComponents.WAND_CORNERS, WandCorners.EMPTY)
				.setId(key);
		return Registry.register(BuiltInRegistries.ITEM, key, new SelectorWandItem(properties));
	}

	public static void initialize() {
		// Adding the wand to the creative tab only happens when initialize is called.
		CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.TOOLS_AND_UTILITIES)
				.register(output -> output.accept(SELECTOR_WAND));
	}
}
