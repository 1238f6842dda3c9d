// Stand-in for REI's ScreenRegistry: keeps the drag visitors plugins register and asks them about drags.
package me.shedaniel.rei.api.client.registry.screen;

import java.util.ArrayList;
import java.util.List;

import me.shedaniel.math.Point;
import me.shedaniel.rei.api.client.gui.drag.DraggableStack;
import me.shedaniel.rei.api.client.gui.drag.DraggableStackVisitor;
import me.shedaniel.rei.api.client.gui.drag.DraggedAcceptorResult;
import me.shedaniel.rei.api.client.gui.drag.DraggingContext;

import net.minecraft.client.gui.screens.Screen;

public final class ScreenRegistry {
    private final List<DraggableStackVisitor<Screen>> visitors = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public <T extends Screen> void registerDraggableStackVisitor(DraggableStackVisitor<T> visitor) {
        visitors.add((DraggableStackVisitor<Screen>) visitor);
    }

    /** Host: the stack is dropped at the mouse position; the first visitor of the screen that does not pass takes it. */
    public DraggedAcceptorResult drop(Screen screen, DraggableStack stack, int mouseX, int mouseY) {
        DraggingContext<Screen> context = new DraggingContext<>(screen, new Point(mouseX, mouseY));
        return visitors.stream().filter(v -> v.isHandingScreen(screen))
                .map(v -> v.acceptDraggedStack(context, stack))
                .filter(r -> r != DraggedAcceptorResult.PASS).findFirst().orElse(DraggedAcceptorResult.PASS);
    }
}
