// Stand-in for JEI's IGhostIngredientHandler: the places on a screen where a dragged ingredient can be dropped.
package mezz.jei.api.gui.handlers;

import java.util.List;

import mezz.jei.api.ingredients.ITypedIngredient;

import net.minecraft.client.renderer.Rect2i;

public interface IGhostIngredientHandler<T> {
    /** The drop targets for the ingredient on the screen. */
    <I> List<Target<I>> getTargetsTyped(T gui, ITypedIngredient<I> ingredient, boolean doStart);

    /** Called after a drag ends, dropped or not. */
    void onComplete();

    interface Target<I> {
        Rect2i getArea();

        void accept(I ingredient);
    }
}
