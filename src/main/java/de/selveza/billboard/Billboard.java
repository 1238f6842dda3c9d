/*
 * Mod entry point: loads the settings file first, then registers components, blocks, items, block
 * entities, menus, networking, wall protection and the command in this order. It also hooks the
 * cached block colors to server start and data reload, and only sets up the ComputerCraft
 * peripheral when that mod is present.
 */
package de.selveza.billboard;

import de.selveza.billboard.compat.ComputerCraftCompat;
import de.selveza.billboard.net.ModNetworking;
import de.selveza.billboard.wall.BlockColors;
import de.selveza.billboard.wall.WallProtection;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Billboard implements ModInitializer {
	public static final String MOD_ID = "billboard";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	@Override
	public void onInitialize() {
		BillboardConfig.load();
		ModComponents.initialize();
		ModBlocks.initialize();
		ModItems.initialize();
		ModBlockEntities.initialize();
		ModMenus.initialize();
		ModNetworking.initialize();
		WallProtection.initialize();
		BillboardCommand.initialize();

		// Cached block colors are dropped whenever the server's data is loaded or reloaded.
		ServerLifecycleEvents.SERVER_STARTED.register(_ -> BlockColors.invalidate());
		ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((_, _, _) -> BlockColors.invalidate());

		// The compat class is only touched inside this check, so without CC: Tweaked installed it
		// is never initialised.
		if (FabricLoader.getInstance().isModLoaded("computercraft")) {
			ComputerCraftCompat.initialize();
			LOGGER.info("CC: Tweaked found, the engine is a peripheral");
		}

		LOGGER.info("Billboard loaded");
	}

	/**
	 * Builds an identifier in the mod's namespace, for example id("script_box") gives
	 * billboard:script_box.
	 */
	public static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath(MOD_ID, path);
	}
}
