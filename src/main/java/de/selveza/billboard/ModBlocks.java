/*
 * Creates the mod's two blocks in static field initialisers, so they are registered when the class
 * first loads. Each one goes through register, which adds the block and a block item under the
 * same mod id.
 */
package de.selveza.billboard;

import de.selveza.billboard.block.BillboardEngineBlock;
import de.selveza.billboard.script.ScriptBoxBlock;

import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public class ModBlocks {
	public static final Block BILLBOARD_ENGINE = register("billboard_engine", BillboardEngineBlock::new);
	public static final Block SCRIPT_BOX = register("script_box", ScriptBoxBlock::new);

	/** Registers the block and a block item of the same name. */
	private static Block register(String name, Function<Block.Properties, Block> factory) {
		// The block key is made before the block so that Block.Properties.setId can pass it into
		// the factory. The item key reuses the name, so block and item share one id, such as
		// "script_box".
		ResourceKey<Block> blockKey = ResourceKey.create(Registries.BLOCK, Billboard.id(name));
		Block block = Registry.register(BuiltInRegistries.BLOCK, blockKey, factory.apply(Block.Properties.of().setId(blockKey)));
		ResourceKey<Item> itemKey = ResourceKey.create(Registries.ITEM, Billboard.id(name));
		// useBlockDescriptionPrefix gives the item the block's translation key, so both show the
		// same name.
		Registry.register(BuiltInRegistries.ITEM, itemKey, new BlockItem(block, new Item.Properties().setId(itemKey).useBlockDescriptionPrefix()));
		return block;
	}

	/**
	 * Empty: calling it loads the class, which registers both blocks and their items.
	 */
	public static void initialize() {
	}
}
