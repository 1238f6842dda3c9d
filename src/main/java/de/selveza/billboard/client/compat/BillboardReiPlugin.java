/*
 * Registers an REI drag visitor for BillboardEngineScreen so a valid pixel item dropped on the
 * pixel slot is passed to choosePixel. Both callbacks filter entries through pixelOf.
 * getDraggableAcceptingBounds reports the slot rectangle to REI, while acceptDraggedStack itself
 * checks that the drop position lies inside that area. Any other entry or position yields PASS or
 * no bounds, so REI handles those drags as usual.
 */
package de.selveza.billboard.client.compat;

import de.selveza.billboard.block.BillboardEngineBlockEntity;
import de.selveza.billboard.client.BillboardEngineScreen;

import java.util.stream.Stream;

import me.shedaniel.math.Rectangle;
import me.shedaniel.rei.api.client.gui.drag.DraggableStack;
import me.shedaniel.rei.api.client.gui.drag.DraggableStackVisitor;
import me.shedaniel.rei.api.client.gui.drag.DraggedAcceptorResult;
import me.shedaniel.rei.api.client.gui.drag.DraggingContext;
import me.shedaniel.rei.api.client.plugins.REIClientPlugin;
import me.shedaniel.rei.api.client.registry.screen.ScreenRegistry;
import me.shedaniel.rei.api.common.entry.EntryStack;
import me.shedaniel.rei.api.common.entry.type.VanillaEntryTypes;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.world.item.ItemStack;

/**
 * REI integration: the pixel slot of the billboard engine screen accepts drags
 * from the REI overlay.
 */
public class BillboardReiPlugin implements REIClientPlugin {
	@Override
	public void registerScreens(ScreenRegistry registry) {
		registry.registerDraggableStackVisitor(new DraggableStackVisitor<BillboardEngineScreen>() {
			@Override
			public <R extends Screen> boolean isHandingScreen(R screen) {
				return screen instanceof BillboardEngineScreen;
			}

			@Override
			public DraggedAcceptorResult acceptDraggedStack(DraggingContext<BillboardEngineScreen> context,
					DraggableStack stack) {
				ItemStack pixel = pixelOf(stack.getStack());
				BillboardEngineScreen screen = context.getScreen();
				Rect2i area = screen.pixelSlotArea();
				// Empty means the entry is not an item or fails isValidPixel; in either case, or
				// when the drop lies outside the slot, PASS leaves the drag to REI.
				if (pixel.isEmpty() || !area.contains(context.getCurrentPosition().x, context.getCurrentPosition().y)) {
					return DraggedAcceptorResult.PASS;
				}
				screen.choosePixel(pixel);
				return DraggedAcceptorResult.ACCEPTED;
			}

			@Override
			public Stream<BoundsProvider> getDraggableAcceptingBounds(DraggingContext<BillboardEngineScreen> context,
					DraggableStack stack) {
				if (pixelOf(stack.getStack()).isEmpty()) {
					return Stream.empty();
				}
				Rect2i area = context.getScreen().pixelSlotArea();
				// The Rect2i is copied into REI's own Rectangle type with the same position and
				// size.
				return Stream.of(BoundsProvider
						.ofRectangle(new Rectangle(area.getX(), area.getY(), area.getWidth(), area.getHeight())));
			}
		});
	}

	/** The stack behind a dragged entry if it is a valid pixel item, otherwise empty. */
	private static ItemStack pixelOf(EntryStack<?> entry) {
		// Fluids and other non-item entry types are rejected before the cast below.
		if (entry.getType() != VanillaEntryTypes.ITEM) {
			return ItemStack.EMPTY;
		}
		// The cast is valid only because the entry type was checked to be an item on the line
		// above.
		ItemStack stack = entry.castValue();
		return BillboardEngineBlockEntity.isValidPixel(stack) ? stack : ItemStack.EMPTY;
	}
}
