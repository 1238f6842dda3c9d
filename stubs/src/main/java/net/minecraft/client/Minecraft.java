// Stand-in for Minecraft's client: its local player in a client level, the open screen, the font and the shift key.
// The host starts one client, paired with a player of the integrated server.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipContext;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class Minecraft {
    /** The GUI size of a 1920 by 1080 window at GUI scale 4. */
    private static final int GUI_WIDTH = 480;
    private static final int GUI_HEIGHT = 270;
    private static Minecraft instance;

    public final Gui gui = new Gui();
    public final Font font = new Font();
    /** The client's own player, with the server player's UUID and name but its own inventory. */
    public final Player player;
    private final ServerPlayer serverPlayer;
    private boolean shiftDown;

    private Minecraft(ServerPlayer local) {
        this.serverPlayer = local;
        this.player = new Player(new Level(Level.OVERWORLD, true), local.getUUID(), local.getName().getString());
    }

    /** The client, or null while the host has none. */
    public static Minecraft getInstance() {
        return instance;
    }

    /** The host's start: the client of the integrated server, whose local player is the given server player. */
    public static Minecraft start(ServerPlayer local) {
        instance = new Minecraft(local);
        return instance;
    }

    /** The server player paired with the local player. */
    public ServerPlayer serverPlayer() {
        return serverPlayer;
    }

    public boolean hasShiftDown() {
        return shiftDown;
    }

    /** The host's control: the shift key is held or not. */
    public void setShiftDown(boolean down) {
        this.shiftDown = down;
    }

    /** Whether the server runs inside this game rather than as a dedicated server. */
    public boolean hasSingleplayerServer() {
        return !serverPlayer.getServer().isDedicatedServer();
    }

    /** Opens the screen, whose init runs with the GUI size; null closes the open one. */
    public void setScreen(Screen screen) {
        gui.setScreen(screen);
        if (screen != null) screen.init(GUI_WIDTH, GUI_HEIGHT);
    }

    /** One client tick: the open screen ticks. */
    public void tick() {
        Screen screen = gui.screen();
        if (screen != null) screen.tick();
    }

    /** The host's tooltip of an item: its name, then the lines the ItemTooltipCallback listeners add. */
    public List<Component> tooltipOf(ItemStack stack) {
        List<Component> lines = new ArrayList<>();
        lines.add(stack.getHoverName());
        TooltipContext context = new TooltipContext();
        for (ItemTooltipCallback listener : ItemTooltipCallback.EVENT.listeners()) {
            listener.getTooltip(stack, context, TooltipFlag.NORMAL, lines);
        }
        return lines;
    }
}
