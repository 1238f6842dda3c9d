// Stand-in for JEI's ITypedIngredient: an ingredient JEI shows, which may be an item stack.
package mezz.jei.api.ingredients;

import java.util.Optional;

import net.minecraft.world.item.ItemStack;

public interface ITypedIngredient<I> {
    Optional<ItemStack> getItemStack();

    /** Host: the ingredient; it is an item stack if it is an ItemStack. */
    static <I> ITypedIngredient<I> of(I ingredient) {
        return () -> ingredient instanceof ItemStack stack ? Optional.of(stack) : Optional.empty();
    }
}
