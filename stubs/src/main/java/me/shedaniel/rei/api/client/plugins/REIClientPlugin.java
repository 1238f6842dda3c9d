// Stand-in for REI's REIClientPlugin: a mod's client entry point into REI, which calls its registration methods.
package me.shedaniel.rei.api.client.plugins;

import me.shedaniel.rei.api.client.registry.screen.ScreenRegistry;

public interface REIClientPlugin {
    void registerScreens(ScreenRegistry registry);
}
