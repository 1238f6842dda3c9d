/*
 * Registers the block entity types for the billboard engine and the Script Box, each bound to its
 * block from ModBlocks. Registration happens in the static initialisers, and the empty initialize
 * lets the entry point load the class at a chosen moment.
 */
package de.selveza.billboard;

import de.selveza.billboard.block.BillboardEngineBlockEntity;
import de.selveza.billboard.script.ScriptBoxBlockEntity;

import net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class ModBlockEntities {
	public static final BlockEntityType<BillboardEngineBlockEntity> BILLBOARD_ENGINE = Registry.register(
			BuiltInRegistries.BLOCK_ENTITY_TYPE,
			Billboard.id("billboard_engine"),
			FabricBlockEntityTypeBuilder.create(BillboardEngineBlockEntity::new, ModBlocks.BILLBOARD_ENGINE).build()
	);

	public static final BlockEntityType<ScriptBoxBlockEntity> SCRIPT_BOX = Registry.register(
			BuiltInRegistries.BLOCK_ENTITY_TYPE,
			Billboard.id("script_box"),
			FabricBlockEntityTypeBuilder.create(ScriptBoxBlockEntity::new, ModBlocks.SCRIPT_BOX).build()
	);

	public static void initialize() {
	}
}
