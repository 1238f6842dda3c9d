/*
 * Checks the client side of the billboard engine: where a status message goes, what the engine
 * item's tooltip shows, and how JEI and REI drops land on the engine screen's pixel slot. Each
 * test gets a fresh Wall20 world from the field initializer, and stop shuts its server down
 * afterwards. The JEI and REI helpers load the plugins that Fabric lists under each host's
 * entrypoint name and register them into fresh registrations. They then drop a stack onto the open
 * engine screen, which they find through EngineScreenTest.screen. The assertions read the engine's
 * pixel sample and the menu's pixel slot.
 */
package de.selveza.billboard.client;

import static de.selveza.billboard.client.EngineScreenTest.screen;
import static de.selveza.billboard.client.EngineScreenTest.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selveza.billboard.ModBlocks;
import de.selveza.billboard.ModItems;
import de.selveza.billboard.block.Wall20;
import de.selveza.billboard.menu.BillboardEngineMenu;

import java.util.List;

import me.shedaniel.rei.api.client.gui.drag.DraggedAcceptorResult;
import me.shedaniel.rei.api.client.plugins.REIClientPlugin;
import me.shedaniel.rei.api.client.registry.screen.ScreenRegistry;
import me.shedaniel.rei.api.common.entry.EntryStack;
import me.shedaniel.rei.api.common.entry.type.VanillaEntryTypes;
import mezz.jei.api.IModPlugin;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.registration.IGuiHandlerRegistration;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The client start, JEI and REI, whose plugins those hosts find by their Fabric entrypoints. */
class ClientTest {
    /**
     * JUnit makes a new instance for each test method, so every test builds its own world and
     * server.
     */
    private final Wall20 world = new Wall20();
    /**
     * Five wool are offered, but the drop tests expect a stack of one in the slot and in the
     * engine, so the count is not carried over.
     */
    private final ItemStack wool = new ItemStack(Blocks.RED_WOOL, 5);

    @AfterEach
    void stop() {
        // AfterEach runs whether the test passed or failed, so a failing test still stops its
        // server.
        world.host.server.stop();
    }

    @Test
    void statusGoesToTheScreenElseTheOverlayAndTheEngineTooltipHasDetailsWithShift() {
        // The engine screen has to be open for the first tell to reach it.
        world.open();
        // While the menu is open, the message is drawn by the screen.
        BillboardEngineMenu.tell(world.host.player, Component.literal("on the screen"));
        assertTrue(texts().contains("on the screen"));
        // Once the container is closed, the same call goes to the player's overlay instead.
        world.host.player.closeContainer();
        BillboardEngineMenu.tell(world.host.player, Component.literal("overlay"));
        Minecraft mc = Minecraft.getInstance();
        assertEquals("overlay", mc.player.overlay().getLast().getString());

        ItemStack engine = new ItemStack(ModBlocks.BILLBOARD_ENGINE);
        // Without Shift the tooltip holds only the name and a hint line.
        assertEquals(List.of("Billboard Engine", "Hold Shift for details"), mc.tooltipOf(engine).stream().map(Component::getString).toList());
        mc.setShiftDown(true);
        // With Shift held it grows to five lines.
        assertEquals(5, mc.tooltipOf(engine).size());
        assertEquals("Redstone shows the text of a sign next to it.", mc.tooltipOf(engine).getLast().getString());
        // Shift is still down here, yet the wand shows a single line.
        assertEquals(1, mc.tooltipOf(new ItemStack(ModItems.SELECTOR_WAND)).size());
    }

    /**
     * Returns the screen when JEI offers at least one target, after every target has accepted the
     * stack, and returns null when there is none.
     */
    private BillboardEngineScreen jeiDrop(ItemStack stack) {
        world.open();
        var registration = new IGuiHandlerRegistration();
        // Every plugin declared under the jei_mod_plugin entrypoint registers its GUI handlers, so
        // the mod's ghost-ingredient handler is the one under test.
        FabricLoader.getInstance().getEntrypoints("jei_mod_plugin", IModPlugin.class).forEach(p -> p.registerGuiHandlers(registration));
        var targets = registration.getGhostIngredientHandler(screen()).getTargetsTyped(screen(), ITypedIngredient.of(stack), true);
        targets.forEach(target -> target.accept(stack));
        return targets.isEmpty() ? null : screen();
    }

    /**
     * Drops at eight pixels right and down from the pixel slot area's corner, the middle of a
     * 16-pixel slot; an area at (100, 50) is hit at (108, 58).
     */
    private DraggedAcceptorResult reiDrop(ItemStack stack) {
        world.open();
        var registry = new ScreenRegistry();
        FabricLoader.getInstance().getEntrypoints("rei_client", REIClientPlugin.class).forEach(p -> p.registerScreens(registry));
        var area = screen().pixelSlotArea();
        return registry.drop(screen(), () -> EntryStack.of(VanillaEntryTypes.ITEM, stack), area.getX() + 8, area.getY() + 8);
    }

    @Test
    void jeiDropsAFullBlockOnThePixelSlot() {
        var screen = jeiDrop(wool);
        // Slot 1 of the menu is the pixel slot, as the next assertions show.
        var slot = screen.menu.slots.get(1);
        // Five were dropped, but a single block is stored.
        assertEquals(new ItemStack(Blocks.RED_WOOL), world.engine.pixelSample());
        assertEquals(new ItemStack(Blocks.RED_WOOL), slot.getItem());
        // JEI's only target is the pixel slot itself.
        assertEquals(screen.leftPos + slot.x, screen.pixelSlotArea().getX());
        assertEquals(screen.topPos + slot.y, screen.pixelSlotArea().getY());
    }

    @Test
    void reiDropsAFullBlockOnThePixelSlot() {
        // ACCEPTED means the REI handler took the drop at the slot's middle.
        assertEquals(DraggedAcceptorResult.ACCEPTED, reiDrop(wool));
        assertEquals(new ItemStack(Blocks.RED_WOOL), world.engine.pixelSample());
    }

    @Test
    void otherItemsGetNoTarget() {
        // Two other blocks and the mod's own wand, none of which may become a pixel.
        for (ItemStack stack : List.of(new ItemStack(Blocks.SAND), new ItemStack(Blocks.CHEST), new ItemStack(ModItems.SELECTOR_WAND))) {
            // The stack's text labels the failure, so the item that got a target is named.
            assertEquals(null, jeiDrop(stack), stack.toString());
            assertEquals(DraggedAcceptorResult.PASS, reiDrop(stack), stack.toString());
        }
        // After all six refused drops, the engine still has no pixel sample.
        assertTrue(world.engine.pixelSample().isEmpty());
    }
}
