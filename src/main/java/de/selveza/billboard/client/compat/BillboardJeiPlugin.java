/*
 * Registers a JEI ghost-ingredient handler for BillboardEngineScreen. Any item stack that passes
 * isValidPixel gets exactly one drop target, the screen's pixel slot area, and dropping it there
 * calls choosePixel with that stack.
 */
package de.selveza.billboard.client.compat;

import de.selveza.billboard.Billboard;
import de.selveza.billboard.block.BillboardEngineBlockEntity;
import de.selveza.billboard.client.BillboardEngineScreen;

import java.util.List;
import java.util.Optional;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.gui.handlers.IGhostIngredientHandler;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.registration.IGuiHandlerRegistration;

import net.minecraft.client.renderer.Rect2i;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * JEI integration: the pixel slot of the billboard engine screen accepts drags
 * from the ingredient list.
 */
public class BillboardJeiPlugin implements IModPlugin {
	@Override
	public Identifier getPluginUid() {
		return Billboard.id("jei");
	}

	@Override
	public void registerGuiHandlers(IGuiHandlerRegistration registration) {
		registration.addGhostIngredientHandler(BillboardEngineScreen.class,
				new IGhostIngredientHandler<BillboardEngineScreen>() {
					@Override
					public <I> List<Target<I>> getTargetsTyped(BillboardEngineScreen screen,
							ITypedIngredient<I> ingredient, boolean doStart) {
						Optional<ItemStack> stack = ingredient.getItemStack();
						// Non-item ingredients and invalid items get no targets, so JEI offers no
						// drop zone for them.
						if (stack.isEmpty() || !BillboardEngineBlockEntity.isValidPixel(stack.get())) {
							return List.of();
						}
						// The slot area is read once, when JEI asks for targets at the start of a
						// drag.
						Rect2i area = screen.pixelSlotArea();
						return List.of(new Target<I>() {
							@Override
							public Rect2i getArea() {
								return area;
							}

							@Override
							public void accept(I ignored) {
								// The accepted ingredient argument is not used; the stack taken
								// from the ingredient at target creation is passed to the screen
								// instead.
								screen.choosePixel(stack.get());
							}
						});
					}

					// No drag state is kept, so there is nothing to clean up when a drag ends.
					@Override
					public void onComplete() {
					}
				});
	}
}
