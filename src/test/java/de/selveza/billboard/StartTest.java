/*
 * Tests start-up and the settings file. The first test starts a server through Host, whose static
 * initialiser runs the mod's main and client entrypoints once per run. It checks that
 * registration, the tools tab entry, the payload type, the break listener, the runoff command and
 * the ComputerCraft peripheral are all in place. The second test reads the settings file written
 * at start and rewrites it with bad values to check clamping and fall-back. It then restores the
 * file.
 */
package de.selveza.billboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selveza.billboard.net.EngineActionPayload;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.api.peripheral.PeripheralLookup;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.CreativeModeTabs;

import org.junit.jupiter.api.Test;

/** The start and the settings, through the entrypoint the host calls. */
class StartTest {
    @Test
    void startRegistersContentCommandsAndPeripheral() {
        Host host = new Host();
        // Both ids must have all four registry entries: block, item, block entity type and menu.
        for (String id : List.of("billboard_engine", "script_box")) {
            assertTrue(BuiltInRegistries.BLOCK.getOptional(Billboard.id(id)).isPresent(), id);
            assertTrue(BuiltInRegistries.ITEM.getOptional(Billboard.id(id)).isPresent(), id);
            assertTrue(BuiltInRegistries.BLOCK_ENTITY_TYPE.getOptional(Billboard.id(id)).isPresent(), id);
            assertTrue(BuiltInRegistries.MENU.getOptional(Billboard.id(id)).isPresent(), id);
        }
        assertTrue(CreativeModeTabEvents.contents(CreativeModeTabs.TOOLS_AND_UTILITIES).stream().anyMatch(s -> s.is(ModItems.SELECTOR_WAND)));
        // Sending a GO payload through transfer and reading GO back shows that the server-bound
        // payload type is registered.
        assertEquals(EngineActionPayload.Action.GO, PayloadTypeRegistry.serverboundPlay()
                .transfer(new EngineActionPayload(EngineActionPayload.Action.GO, "Hi", 3, 2)).action());
        assertTrue(!PlayerBlockBreakEvents.BEFORE.listeners().isEmpty());

        CommandSourceStack console = host.server.createCommandSourceStack();
        // A command result of 0 means failure. Nothing has been placed at 0 64 0 yet, so the reply
        // names those coordinates.
        assertEquals(0, host.server.getCommands().performPrefixedCommand(console, "billboard runoff 0 64 0"));
        assertEquals("No Billboard Engine at 0 64 0", console.replies().getLast().getString());

        BlockPos engine = new BlockPos(0, 64, 0);
        host.set(engine, ModBlocks.BILLBOARD_ENGINE);
        // A null side asks for the peripheral without naming a face.
        IPeripheral peripheral = PeripheralLookup.get().find(host.level.getBlockEntity(engine), null);
        assertEquals("billboard_engine", peripheral.getType());
    }

    @Test
    void settingsAreWrittenClampedAndFallBack() throws IOException {
        Path file = Host.GAME_DIR.resolve("config/billboard.properties");
        String written = Files.readString(file);
        // "# Largest wall" checks that the file also carries comment lines, not only the keys.
        for (String key : List.of("max_width=256", "max_height=384", "blocks_per_tick=8192", "scripts_enabled=true",
                "scripts_ops_only=false", "script_ms_per_tick=2", "script_max_busy_seconds=5", "script_too_busy_seconds=30",
                "script_max_lua_kb=64", "script_max_images=8", "script_max_image_kb=2048", "# Largest wall")) {
            assertTrue(written.contains(key), key);
        }
        try {
            // Worked values: max_width=1000 is clamped down to LIMIT_WIDTH, and max_height=0 is
            // raised to 1. "lots" is not a number, so blocks_per_tick falls back to 8192.
            // script_max_image_kb=4 is raised to 16.
            Files.writeString(file, "max_width=1000\nmax_height=0\nblocks_per_tick=lots\nscript_max_image_kb=4\n");
            BillboardConfig.load();
            assertEquals(BillboardConfig.LIMIT_WIDTH, BillboardConfig.maxWidth());
            assertEquals(1, BillboardConfig.maxHeight());
            assertEquals(8192, BillboardConfig.blocksPerTick());
            assertEquals(16, BillboardConfig.scriptMaxImageKb());
            // A file without the last key is written again in full with the values now in force.
            Files.writeString(file, "max_width=40\n");
            // The expected max_height=1 is the value clamped by the previous load, not the default
            // 384, which shows the rewrite uses the values in force.
            BillboardConfig.load();
            assertTrue(Files.readString(file).contains("max_width=40\nmax_height=1\n"));
        } finally {
            // GAME_DIR and its config are shared by the whole run, so the original file is put
            // back and reloaded for the tests that follow.
            Files.writeString(file, written);
            BillboardConfig.load();
        }
    }
}
