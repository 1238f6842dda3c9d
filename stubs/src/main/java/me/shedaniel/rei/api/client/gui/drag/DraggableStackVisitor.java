// Stand-in for REI's DraggableStackVisitor: takes stacks dragged from REI onto the screens it handles.
package me.shedaniel.rei.api.client.gui.drag;

import java.util.stream.Stream;

import me.shedaniel.math.Rectangle;

import net.minecraft.client.gui.screens.Screen;

public interface DraggableStackVisitor<T extends Screen> {
    <R extends Screen> boolean isHandingScreen(R screen);

    DraggedAcceptorResult acceptDraggedStack(DraggingContext<T> context, DraggableStack stack);

    /** The areas to highlight while the stack is dragged. */
    Stream<BoundsProvider> getDraggableAcceptingBounds(DraggingContext<T> context, DraggableStack stack);

    interface BoundsProvider {
        Rectangle bounds();

        static BoundsProvider ofRectangle(Rectangle rectangle) {
            return () -> rectangle;
        }
    }
}
