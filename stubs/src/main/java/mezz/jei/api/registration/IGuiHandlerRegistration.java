// Stand-in for JEI's IGuiHandlerRegistration: keeps the screen handlers plugins register.
package mezz.jei.api.registration;

import java.util.LinkedHashMap;
import java.util.Map;

import mezz.jei.api.gui.handlers.IGhostIngredientHandler;

import net.minecraft.client.gui.screens.Screen;

public final class IGuiHandlerRegistration {
    private final Map<Class<?>, IGhostIngredientHandler<?>> ghostHandlers = new LinkedHashMap<>();

    public <T extends Screen> void addGhostIngredientHandler(Class<T> guiClass, IGhostIngredientHandler<T> handler) {
        ghostHandlers.put(guiClass, handler);
    }

    /** Host: the ghost ingredient handler registered for the screen's class or a superclass of it, or null. */
    @SuppressWarnings("unchecked")
    public <T extends Screen> IGhostIngredientHandler<T> getGhostIngredientHandler(T screen) {
        return (IGhostIngredientHandler<T>) ghostHandlers.entrySet().stream()
                .filter(e -> e.getKey().isInstance(screen)).map(Map.Entry::getValue).findFirst().orElse(null);
    }
}
