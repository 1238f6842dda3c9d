package de.selveza.billboard;

import de.selveza.billboard.item.WandCorners;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;

public class ModComponents {
	/** The two corners marked with the wand; saved with the item and synced to clients. */
	public static final DataComponentType<WandCorners> WAND_CORNERS = Registry.register(
			BuiltInRegistries.DATA_COMPONENT_TYPE,
			Billboard.id("wand_corners"),
			DataComponentType.<WandCorners>builder()
					.persistent(WandCorners.CODEC)
					.networkSynchronized(WandCorners.STREAM_CODEC)
					.build()
	);

	/**
	 * Empty: calling it loads the class, which registers WAND_CORNERS.
	 */
	public static void initialize() {
	}
}
