// Stand-in for JEI's IModPlugin: a mod's entry point into JEI, which calls its registration methods.
package mezz.jei.api;

import mezz.jei.api.registration.IGuiHandlerRegistration;

import net.minecraft.resources.Identifier;

public interface IModPlugin {
    Identifier getPluginUid();

    void registerGuiHandlers(IGuiHandlerRegistration registration);
}
