// Stand-in for Minecraft's integrated server: one overworld, players, commands, queued tasks, ticking,
// and saving to / loading from <game dir>/world/level.json.
package net.minecraft.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    private final Path worldDir;
    private final ServerLevel overworld;
    private final Commands commands;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final List<ServerPlayer> players = new ArrayList<>();

    /** A server for the world folder under the game dir, loaded from it if it was saved. */
    @SuppressWarnings("unchecked")
    public MinecraftServer(Path gameDir) {
        this.worldDir = gameDir.resolve("world").toAbsolutePath();
        Map<String, Object> saved = Map.of();
        Path file = worldDir.resolve("level.json");
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                saved = GSON.fromJson(reader, Map.class);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        this.overworld = new ServerLevel(this, Level.OVERWORLD, saved);
        this.commands = new Commands(Commands.CommandSelection.INTEGRATED);
    }

    /** Fires the level load and server started events. */
    public void start() {
        ServerLevelEvents.LOAD.listeners().forEach(l -> l.onLevelLoad(this, overworld));
        ServerLifecycleEvents.SERVER_STARTED.listeners().forEach(l -> l.onServerStarted(this));
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.id()).normalize();
    }

    /** Runs the task on the server thread at the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public boolean isDedicatedServer() {
        return false;
    }

    public Commands getCommands() {
        return commands;
    }

    /** The console: an operator of the highest level in the overworld. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, overworld, null, 4);
    }

    /** A player joins the overworld; an operator gets level 4, others 0. */
    public ServerPlayer addPlayer(String name, boolean operator) {
        ServerPlayer player = new ServerPlayer(this, overworld, UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name, operator ? 4 : 0);
        players.add(player);
        return player;
    }

    /** A player leaves; the disconnect event fires. */
    public void removePlayer(ServerPlayer player) {
        players.remove(player);
        ServerPlayConnectionEvents.DISCONNECT.listeners().forEach(l -> l.onPlayDisconnect(new ServerGamePacketListenerImpl(player), this));
    }

    /** One tick: the level ticks, queued tasks run, then the players tick. */
    public void tick() {
        overworld.tick();
        for (int count = tasks.size(); count > 0; count--) {
            tasks.poll().run();
        }
        new ArrayList<>(players).forEach(ServerPlayer::tick);
    }

    /** A data pack reload: the end-of-reload event fires. */
    public void reloadResources() {
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.listeners().forEach(l -> l.endDataPackReload(this, null, true));
    }

    /** Writes the world to its folder. */
    public void save() {
        try {
            Files.createDirectories(worldDir);
            try (Writer writer = Files.newBufferedWriter(worldDir.resolve("level.json"), StandardCharsets.UTF_8)) {
                GSON.toJson(overworld.save(), writer);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Saves, then fires the server stopped event. */
    public void stop() {
        save();
        ServerLifecycleEvents.SERVER_STOPPED.listeners().forEach(l -> l.onServerStopped(this));
    }
}
