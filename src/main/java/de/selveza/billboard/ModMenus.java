/*
 * Registers the menu types for the engine and the Script Box as extended menus. Each one carries
 * extra opening data, which its OpenData stream codec decodes on the client before the menu
 * constructor runs.
 */
package de.selveza.billboard;

import de.selveza.billboard.menu.BillboardEngineMenu;
import de.selveza.billboard.menu.ScriptBoxMenu;

import net.fabricmc.fabric.api.menu.v1.ExtendedMenuType;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.inventory.MenuType;

public class ModMenus {
	public static final MenuType<BillboardEngineMenu> BILLBOARD_ENGINE = Registry.register(
			BuiltInRegistries.MENU,
			Billboard.id("billboard_engine"),
			new ExtendedMenuType<>(BillboardEngineMenu::new, BillboardEngineMenu.OpenData.STREAM_CODEC)
	);

	public static final MenuType<ScriptBoxMenu> SCRIPT_BOX = Registry.register(
			BuiltInRegistries.MENU,
			Billboard.id("script_box"),
			new ExtendedMenuType<>(ScriptBoxMenu::new, ScriptBoxMenu.OpenData.STREAM_CODEC)
	);

	public static void initialize() {
	}
}
