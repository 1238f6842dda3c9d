/*
 * Tests the engine end to end on a Wall20 world: an engine at 0 64 0 and a 20 x 9 stone wall from
 * -10 60 1 to 9 68 1. Actions reach the server as client payloads. Results are read from the
 * level's blocks, the player's chat and overlay messages, and the server and client menus. Each
 * test gets a fresh Wall20, and so its own server, which is stopped after the test.
 */
package de.selveza.billboard.block;

import static de.selveza.billboard.block.Wall20.ENGINE;
import static de.selveza.billboard.block.Wall20.FROM;
import static de.selveza.billboard.block.Wall20.TO;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selveza.billboard.ModComponents;
import de.selveza.billboard.ModItems;
import de.selveza.billboard.client.BillboardEngineScreen;
import de.selveza.billboard.item.WandCorners;
import de.selveza.billboard.menu.BillboardEngineMenu;
import de.selveza.billboard.net.EngineActionPayload.Action;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.phys.BlockHitResult;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The wand, the engine menu, text on the wall, run-off, sign and redstone, protection. */
class EngineTest {
    /**
     * A field initialiser, and JUnit makes a new instance for each test method, so every test
     * builds its own server and wall.
     */
    private final Wall20 world = new Wall20();
    private final BillboardEngineBlockEntity engine = world.engine;

    @AfterEach
    void stop() {
        world.host.server.stop();
    }

    /**
     * Both helpers return only the newest message. Tests that expect no new message compare the
     * list size instead.
     */
    private String lastOverlay() {
        return world.host.player.overlay().getLast().getString();
    }

    private String lastChat() {
        return world.host.player.chat().getLast().getString();
    }

    @Test
    void wandMarksCornersPreviewsAndClears() {
        var player = world.host.player;
        player.getInventory().setItem(0, new ItemStack(ModItems.SELECTOR_WAND));
        // The first corner goes at FROM, -10 60 1. While only one corner is set, the preview asks
        // for the second.
        player.useItemOn(InteractionHand.MAIN_HAND, FROM, Direction.NORTH);
        assertEquals("Corner 1 set at -10 60 1", lastOverlay());
        world.host.tick(5);
        assertEquals("Aim at a block for the second corner", lastOverlay());
        // Aiming at -8 61 3 against -10 60 1 spans 3 in x (-10..-8), 2 in y (60..61) and 3 in z
        // (1..3). No side is 1, so the preview reports the box as not flat.
        player.setAim(new BlockHitResult(new BlockPos(-8, 61, 3), Direction.NORTH, false));
        world.host.tick(5);
        assertEquals("Not flat: 3 x 2 x 3", lastOverlay());
        player.useItemOn(InteractionHand.MAIN_HAND, TO, Direction.NORTH);
        assertEquals("Corner 2 set at 9 68 1", lastOverlay());
        world.host.tick(5);
        // FROM to TO spans 20 columns in x (-10..9) and 9 rows in y (60..68), with z fixed at 1,
        // so it is flat and the size is shown.
        assertEquals("Selected: 20 x 9", lastOverlay());
        int shown = player.overlay().size();
        // Selecting slot 1 leaves the wand in slot 0 but out of the main hand, so the overlay
        // count must not grow.
        player.getInventory().setSelectedSlot(1);
        world.host.tick(5);
        assertEquals(shown, player.overlay().size(), "a wand carried but not in the main hand shows nothing");
        player.getInventory().setSelectedSlot(0);
        // Using the wand again after both corners are set starts over, leaving only a first
        // corner.
        player.useItemOn(InteractionHand.MAIN_HAND, TO, Direction.NORTH);
        WandCorners corners = player.getInventory().getItem(0).get(ModComponents.WAND_CORNERS);
        assertTrue(corners.first().isPresent() && corners.second().isEmpty());
        player.setShiftKeyDown(true);
        // useItem while sneaking, not aimed at a block, clears both corners back to
        // WandCorners.EMPTY.
        player.useItem(InteractionHand.MAIN_HAND);
        assertEquals("Selection cleared", lastOverlay());
        assertEquals(WandCorners.EMPTY, player.getInventory().getItem(0).get(ModComponents.WAND_CORNERS));
    }

    @Test
    void menuTakesOnlyAUsableWandAndShowsTheEngineOnTheClient() {
        // The text is set before opening, so the client screen's menu can be checked for it as the
        // initial text.
        engine.applySettings("HELLO", 5, 1);
        BillboardEngineMenu menu = world.open();
        BillboardEngineScreen screen = assertInstanceOf(BillboardEngineScreen.class, Minecraft.getInstance().gui.screen());
        assertEquals("HELLO", screen.menu.initialText());

        // A wand with only a first corner is refused with a chat message.
        world.shiftClickIn(Wall20.wand(FROM, null));
        assertEquals("Put a Selector Wand with both corners set into the engine", lastChat());
        // A second refusal in the same tick adds no chat line; after one tick the next refusal is
        // reported again.
        int told = world.host.player.chat().size();
        // Corners 5 60 3 to 9 68 3 form a flat wall at z = 3, two blocks from the engine at z = 0,
        // so it does not touch.
        world.shiftClickIn(Wall20.wand(new BlockPos(5, 60, 3), new BlockPos(9, 68, 3)));
        assertEquals(told, world.host.player.chat().size(), "one warning a tick");
        world.host.tick(1);
        world.shiftClickIn(Wall20.wand(new BlockPos(5, 60, 3), new BlockPos(9, 68, 3)));
        assertEquals("The wall must touch the engine", lastChat());
        assertTrue(menu.slots.get(0).getItem().isEmpty());

        // Only the first corner is moved into the_nether; the second stays in the overworld.
        ItemStack nether = Wall20.wand(FROM, TO);
        nether.set(ModComponents.WAND_CORNERS, new WandCorners(Optional.of(GlobalPos.of(ResourceKey.create(Registries.DIMENSION,
                Identifier.parse("the_nether")), FROM)), nether.get(ModComponents.WAND_CORNERS).second()));
        world.host.tick(1);
        world.shiftClickIn(nether);
        assertEquals("The wall is in another dimension", lastChat());

        world.shiftClickIn(Wall20.wand(FROM, TO));
        assertTrue(menu.slots.get(0).getItem().is(ModItems.SELECTOR_WAND));
        // Quick-moving slot 0 returns the wand to the player; the check expects it in hotbar slot
        // 8, which open() left empty.
        menu.clicked(0, 0, ContainerInput.QUICK_MOVE, world.host.player);
        assertTrue(menu.slots.get(0).getItem().isEmpty());
        assertTrue(world.host.player.getInventory().getItem(8).is(ModItems.SELECTOR_WAND));
    }

    @Test
    void pixelSlotTakesOnlyASampleOfAFullBlock() {
        BillboardEngineMenu menu = world.open();
        var player = world.host.player;
        // Clicking slot 1 while carrying 5 red wool stores a one-item sample, and the cursor keeps
        // all 5.
        menu.setCarried(new ItemStack(Blocks.RED_WOOL, 5));
        menu.clicked(1, 0, ContainerInput.PICKUP, player);
        assertEquals(new ItemStack(Blocks.RED_WOOL), engine.pixelSample());
        assertEquals(5, menu.getCarried().getCount());
        // Sand is refused, and the red wool sample stays.
        menu.setCarried(new ItemStack(Blocks.SAND));
        menu.clicked(1, 0, ContainerInput.PICKUP, player);
        assertTrue(engine.pixelSample().is(Blocks.RED_WOOL.asItem()), "sand falls, so it is no pixel");
        // Clicking with an empty cursor clears the sample.
        menu.setCarried(ItemStack.EMPTY);
        menu.clicked(1, 0, ContainerInput.PICKUP, player);
        assertTrue(engine.pixelSample().isEmpty());

        player.getInventory().setItem(3, new ItemStack(Blocks.WHITE_WOOL, 7));
        // SWAP with button 3 uses hotbar slot 3. The sample becomes one white wool, and the stack
        // of 7 stays whole.
        menu.clicked(1, 3, ContainerInput.SWAP, player);
        assertEquals(new ItemStack(Blocks.WHITE_WOOL), engine.pixelSample());
        assertEquals(7, player.getInventory().getItem(3).getCount());
        menu.clicked(1, 0, ContainerInput.QUICK_MOVE, player);
        assertTrue(engine.pixelSample().isEmpty());

        // Shift-clicking 3 black wool from hotbar 0 sets a one-item sample and leaves all 3 in the
        // slot.
        world.shiftClickIn(new ItemStack(Blocks.BLACK_WOOL, 3));
        assertEquals(new ItemStack(Blocks.BLACK_WOOL), engine.pixelSample());
        assertEquals(3, player.getInventory().getItem(0).getCount());
        world.shiftClickIn(new ItemStack(Blocks.CHEST));
        assertTrue(engine.pixelSample().is(Blocks.BLACK_WOOL.asItem()), "a chest has a block entity");
    }

    @Test
    void goPaintsScrollsStopsAndRestores() {
        BillboardEngineMenu menu = world.ready();
        // Speed 10 and size 1.
        world.send(Action.GO, "HI", 10, 1);
        assertEquals("Started on a 20 x 9 wall", lastChat());
        assertTrue(world.showsAtStart("HI", 1));
        world.host.tick(2);
        // In shows, text column = wall column + offset - 20. At offset 21, text column 1 sits at
        // wall column 0.
        assertTrue(world.shows("HI", 1, 21));
        // The client screen's menu mirrors the engine's showing, running and speed state and its
        // wand slot.
        BillboardEngineMenu client = ((BillboardEngineScreen) Minecraft.getInstance().gui.screen()).menu;
        assertTrue(client.isShowing() && client.isRunning() && client.speed() == 10);
        assertTrue(client.slots.get(0).getItem().is(ModItems.SELECTOR_WAND));

        // After STOP, ten ticks leave the text where it was, at offset 21.
        world.send(Action.STOP, "HI", 10, 1);
        world.host.tick(10);
        assertTrue(world.shows("HI", 1, 21));
        assertFalse(client.isRunning());

        world.send(Action.SAVE, "HI", 10, 2);
        // Changing the size to 2 while stopped moves the check to offset 22.
        assertTrue(world.shows("HI", 2, 22), "a new size repaints at once");

        // RESTORE puts every wall block back to stone, and the menu stays open and valid.
        world.send(Action.RESTORE, "HI", 10, 2);
        assertEquals("Wall restored", lastChat());
        assertTrue(world.restored());
        assertTrue(menu.stillValid(world.host.player));
    }

    @Test
    void saveCleansTextAndClampsNumbers() {
        world.open();
        // Worked: é becomes ?, and the text is cut to 64 characters, giving "a?" plus 62 x. Speed
        // 42 is clamped to 10, and size -3 is raised to 1.
        world.send(Action.SAVE, "a\u00e9" + "x".repeat(80), 42, -3);
        assertEquals("a?" + "x".repeat(62), engine.text());
        assertEquals(10, engine.speed());
        assertEquals(1, engine.size());
    }

    /**
     * Sends GO at speed 5 and size 1 and returns the newest chat line, whether a refusal or the
     * start message.
     */
    private String refusal() {
        world.send(Action.GO, "HI", 5, 1);
        return lastChat();
    }

    @Test
    void goRefusesWithItsReason() {
        world.open();
        // Reasons come in order: wand, then pixel block, then text.
        assertEquals("Put a Selector Wand with both corners set into the engine", refusal());
        world.shiftClickIn(Wall20.wand(FROM, TO));
        assertEquals("Put a full block into the pixel slot", refusal());
        world.shiftClickIn(new ItemStack(Blocks.RED_WOOL));
        // A text of only a space counts as no text.
        world.send(Action.GO, " ", 5, 1);
        assertEquals("Type a text first", lastChat());

        BlockPos chest = new BlockPos(3, 62, 1);
        // 3 62 1 lies inside the wall (x -10..9, y 60..68, z 1). The chest cannot be replaced, and
        // the message names it by its translation key.
        world.host.set(chest, Blocks.CHEST);
        assertEquals("block.minecraft.chest at 3 62 1 is in the wall and cannot be replaced", refusal());
        world.host.set(chest, Blocks.STONE);
        // Unloading the top corner -10 68 1 is enough to refuse.
        world.host.level.setLoaded(new BlockPos(-10, 68, 1), false);
        assertEquals("Part of the wall is not loaded", refusal());
        world.host.level.setLoaded(new BlockPos(-10, 68, 1), true);

        // A second engine at 0 64 2 sits behind the same wall. The first engine starts on it, so
        // the second is refused for overlap and shows nothing.
        BlockPos other = new BlockPos(0, 64, 2);
        world.host.set(other, de.selveza.billboard.ModBlocks.BILLBOARD_ENGINE);
        BillboardEngineBlockEntity second = (BillboardEngineBlockEntity) world.host.level.getBlockEntity(other);
        assertEquals("Started on a 20 x 9 wall", refusal());
        // The first engine's menu is closed, then the second engine is opened by using it.
        world.host.player.closeContainer();
        world.host.player.useItemOn(InteractionHand.MAIN_HAND, other, Direction.NORTH);
        world.shiftClickIn(Wall20.wand(FROM, TO));
        world.shiftClickIn(new ItemStack(Blocks.RED_WOOL));
        assertEquals("The wall overlaps the wall of another engine", refusal());
        assertFalse(second.isShowingAnything());
    }

    @Test
    void goRefusesWallsThatAreNoFlatRectangleInFrontOfIt() {
        world.open();
        world.shiftClickIn(new ItemStack(Blocks.RED_WOOL));
        // Cases: -1 64 1 to 1 65 2 is 3 x 2 x 2. -150 to 150 is 301 wide, above the 256 limit. 1
        // 64 0 to 5 66 0 lies at z = 0, the engine's own plane.
        for (List<Object> wall : List.of(
                List.<Object>of(new BlockPos(-1, 64, 1), new BlockPos(1, 65, 2), "The wall must be flat, not 3 x 2 x 2"),
                List.<Object>of(new BlockPos(-150, 64, 1), new BlockPos(150, 64, 1), "The wall is 301 x 1, the most is 256 x 384"),
                List.<Object>of(new BlockPos(1, 64, 0), new BlockPos(5, 66, 0), "The engine lies in the wall's plane; put it in front of the wall"))) {
            // Each case reopens the menu and quick-moves the previous wand out before the new one
            // goes in.
            world.open().clicked(0, 0, ContainerInput.QUICK_MOVE, world.host.player);
            world.shiftClickIn(Wall20.wand((BlockPos) wall.get(0), (BlockPos) wall.get(1)));
            assertEquals(wall.get(2), refusal());
        }
    }

    @Test
    void aClaimedEngineRefusesGoSaveAndRunOff() {
        world.ready();
        world.send(Action.SAVE, "HI", 5, 1);
        // The holder starts active, and its describe text "test" appears in the refusal.
        Wall20.Holder holder = new Wall20.Holder();
        assertTrue(engine.claim(holder));
        assertEquals("The engine is held by test", refusal());
        // SAVE is refused too, so the text stays "HI".
        world.send(Action.SAVE, "OTHER", 9, 3);
        assertEquals("HI", engine.text());
        CommandSourceStack console = world.host.server.createCommandSourceStack();
        assertEquals(0, world.host.server.getCommands().performPrefixedCommand(console, "billboard runoff 0 64 0"));
        assertEquals("The engine is held by test", console.replies().getLast().getString());
        // Once the holder is inactive, its claim no longer blocks GO.
        holder.active = false;
        assertEquals("Started on a 20 x 9 wall", refusal());
    }

    @Test
    void runOffScrollsThroughOnceThenRestores() {
        world.ready();
        world.send(Action.SAVE, "HI", 10, 1);
        var other = world.host.server.addPlayer("Other", false);
        // "Other" is not an operator, and this source has permission level 0, so the command
        // returns 0 and the wall stays stone.
        CommandSourceStack notOperator = new CommandSourceStack(world.host.server, world.host.level, other, 0);
        assertEquals(0, world.host.server.getCommands().performPrefixedCommand(notOperator, "billboard runoff 0 64 0"));
        assertFalse(engine.isRunningOff());
        assertTrue(world.restored());
        CommandSourceStack console = world.host.server.createCommandSourceStack();
        // The console source succeeds and returns 1.
        assertEquals(1, world.host.server.getCommands().performPrefixedCommand(console, "billboard runoff 0 64 0"));
        assertEquals("Running the text off", console.replies().getLast().getString());
        assertTrue(engine.isRunningOff());
        world.host.tick(2);
        // At offset 1, text column = wall column - 19, so only text column 0 can show, at the last
        // wall column, 19.
        assertTrue(world.shows("HI", 1, 1));
        // After 80 more ticks at speed 10, the text has left the wall, the stone is back and the
        // engine has stopped.
        world.host.tick(2 * 40);
        assertTrue(world.restored());
        assertFalse(engine.isRunning());
    }

    /**
     * SignText is replaced by each setMessage call; lines beyond those given stay empty.
     */
    private void write(SignBlockEntity sign, String... lines) {
        SignText text = new SignText();
        for (int i = 0; i < lines.length; i++) text = text.setMessage(i, Component.literal(lines[i]));
        sign.setText(text, true);
    }

    @Test
    void powerShowsTheSignAndFollowsItsChanges() {
        world.ready();
        // The sign stands at -1 64 0, beside the engine.
        BlockPos signPos = new BlockPos(-1, 64, 0);
        world.host.set(signPos, Blocks.OAK_SIGN);
        SignBlockEntity sign = (SignBlockEntity) world.host.level.getBlockEntity(signPos);
        write(sign, "H", "", " I ", "");
        BlockPos inWall = new BlockPos(0, 64, 1);
        // 0 64 1 is in the wall itself, on the wall's side of the engine.
        world.host.set(inWall, Blocks.REDSTONE_BLOCK);
        assertFalse(engine.isShowingAnything(), "power from the wall's side is ignored");
        world.host.set(inWall, Blocks.STONE);
        // A redstone block above the engine powers it. The sign lines "H", "", " I ", "" are read
        // as "H I".
        world.host.set(new BlockPos(0, 65, 0), Blocks.REDSTONE_BLOCK);
        assertEquals("H I", engine.text());
        assertTrue(world.showsAtStart("H I", 1));

        // While the engine stays powered, a sign edit is picked up within 20 ticks.
        write(sign, "OK");
        world.host.tick(20);
        assertEquals("OK", engine.text());

        // After a claim, sign edits no longer change the text, even over 40 ticks.
        engine.claim(new Wall20.Holder());
        write(sign, "NO");
        world.host.tick(40);
        assertEquals("OK", engine.text());
    }

    @Test
    void wallBlocksAreProtectedAndBreakingTheEngineGivesTheWallBack() {
        world.ready();
        world.send(Action.GO, "HI", 5, 1);
        BlockPos pixel = world.wall.pixel(0, 1);
        // Breaking a shown pixel is refused with an overlay message, and the block stays.
        assertFalse(world.host.player.destroyBlock(pixel));
        assertEquals("This block belongs to a billboard", lastOverlay());
        assertFalse(world.host.level.getBlockState(pixel).isAir());

        // Breaking the engine restores the wall, drops the wand and lifts the protection from the
        // former pixels.
        assertTrue(world.host.player.destroyBlock(ENGINE));
        assertTrue(world.restored());
        assertTrue(world.host.level.getDrops().stream().anyMatch(s -> s.is(ModItems.SELECTOR_WAND)));
        assertTrue(world.host.player.destroyBlock(pixel), "no longer protected");
    }
}
