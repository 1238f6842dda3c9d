/*
 * Saves a world while the engine scrolls "HI" and a Script Box sits stopped, rewrites the saved
 * level.json, then loads it in a fresh Host on the same game directory. The engine must come back
 * with its text, size, running state and pixel sample, keep scrolling from where it was and still
 * restore the wall. The box must keep its owner, its folder and its stopped state. Each entity
 * with pixel_sample is rewritten to hold five red wool in slot 1 of Items instead, and the load
 * must drop that stack.
 */
package de.selveza.billboard.wall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selveza.billboard.Host;
import de.selveza.billboard.ModBlocks;
import de.selveza.billboard.block.BillboardEngineBlockEntity;
import de.selveza.billboard.block.Wall20;
import de.selveza.billboard.net.EngineActionPayload.Action;
import de.selveza.billboard.script.ScriptBoxBlock;
import de.selveza.billboard.script.ScriptBoxBlockEntity;
import de.selveza.billboard.script.ScriptState;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;

import org.junit.jupiter.api.Test;

/** A world saved while the engine scrolls, and a halted Script Box, come back as they were. */
class SavingTest {
    @Test
    void aSavedWorldGoesOnScrollingAndStillRestores() throws IOException {
        Wall20 world = new Wall20();
        world.ready();
        // Text "HI" at speed 10 and size 3, which engine.size() reads back after the load.
        world.send(Action.GO, "HI", 10, 3);
        world.host.tick(6);
        assertTrue(world.shows("HI", 3, 23));

        BlockPos boxPos = new BlockPos(0, 64, -1);
        world.host.player.getInventory().setItem(8, new ItemStack(ModBlocks.SCRIPT_BOX));
        // The box item is put in slot 8 and used on the top face of the block under boxPos, which
        // places it at boxPos.
        world.host.player.useItemOn(InteractionHand.MAIN_HAND, boxPos.relative(Direction.DOWN), Direction.UP);
        ScriptBoxBlockEntity box = (ScriptBoxBlockEntity) world.host.level.getBlockEntity(boxPos);
        Path folder = box.folder(world.host.server);
        Files.createDirectories(folder);
        // An endless loop, so the program is still running after one tick when stop halts it.
        Files.writeString(folder.resolve("main.lua"), "while true do sleep(1) end");
        world.host.tick(1);
        box.stop();
        // The game directory is the world root's parent; the save is read from world/level.json
        // only after the server has stopped.
        Path gameDir = world.host.server.getWorldPath(LevelResource.ROOT).getParent();
        world.host.server.stop();
        // An older version kept the pixel as a whole stack in slot 1 of the items.
        Path saved = gameDir.resolve("world/level.json");
        JsonObject level = JsonParser.parseString(Files.readString(saved)).getAsJsonObject();
        for (JsonElement entity : level.getAsJsonArray("block_entities")) {
            JsonObject data = entity.getAsJsonObject();
            // pixel_sample is removed and the stack added to Items.
            if (data.has("pixel_sample")) {
                JsonObject slot = new JsonObject();
                slot.addProperty("Slot", 1);
                slot.add("item", JsonParser.parseString("{\"id\": \"minecraft:red_wool\", \"count\": 5}"));
                data.getAsJsonArray("Items").add(slot);
                data.remove("pixel_sample");
            }
        }
        Files.writeString(saved, level.toString());

        // A new Host on the same directory loads the edited save, and Wall20 over it finds the
        // engine again.
        Wall20 again = new Wall20(new Host(gameDir));
        Host loaded = again.host;
        BillboardEngineBlockEntity engine = again.engine;
        assertEquals("HI", engine.text());
        assertEquals(3, engine.size());
        assertTrue(engine.isRunning());
        // The sample is one red wool though the slot held five; after two ticks the whole stack of
        // five is the first drop.
        assertEquals(new ItemStack(Blocks.RED_WOOL), engine.pixelSample());
        loaded.tick(2);
        assertEquals(new ItemStack(Blocks.RED_WOOL, 5), loaded.level.getDrops().getFirst(), "the legacy stack is dropped");
        assertTrue(again.shows("HI", 3, 24), "one column further after two ticks at speed 10");
        assertTrue(engine.wandWall().isOk(), "the wand in the engine keeps its corners");
        assertEquals("Wall restored", engine.restore().getString());
        assertTrue(again.restored());

        ScriptBoxBlockEntity loadedBox = (ScriptBoxBlockEntity) loaded.level.getBlockEntity(boxPos);
        // The owner is the first host's player and the folder path is unchanged, so the box's
        // files are found again.
        assertEquals(world.host.player.getUUID(), loadedBox.owner());
        assertEquals(folder, loadedBox.folder(loaded.server));
        // Three ticks pass and the box has not started again: its status and its block state both
        // say stopped.
        loaded.tick(3);
        assertEquals("Stopped", loadedBox.statusText());
        assertEquals(ScriptState.STOPPED, loaded.level.getBlockState(boxPos).getValue(ScriptBoxBlock.STATE));
        loaded.server.stop();
    }
}
