package de.selveza.billboard;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Starts the mod once per test run the way the stand-in host does (vanilla content, then the main and client
 * entrypoints from fabric.mod.json), and gives each test a fresh integrated server with an operator player.
 */
public final class Host {
    public static final Path GAME_DIR;

    static {
        try {
            GAME_DIR = Files.createTempDirectory("billboard-game");
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
        Bootstrap.bootStrap();
        FabricLoader loader = FabricLoader.getInstance();
        loader.setGameDir(GAME_DIR);
        loader.addLoadedMod("computercraft");
        loader.getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        loader.getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
    }

    public final MinecraftServer server;
    public final ServerLevel level;
    public final ServerPlayer player;

    /** A new server in its own world folder, started, with the local player joined. */
    public Host() {
        this(newWorld());
    }

    /** A server for that game dir (loaded from it when a world was saved there). */
    public Host(Path gameDir) {
        server = new MinecraftServer(gameDir);
        level = server.overworld();
        player = server.addPlayer("Player", true);
        Minecraft.start(player);
        server.start();
    }

    /** Writes the settings file with the defaults, then the given lines over them, and reads it as at start. */
    public static void configure(String... lines) {
        try {
            Files.writeString(FabricLoader.getInstance().getConfigDir().resolve("billboard.properties"),
                    "max_width=256\nmax_height=384\nblocks_per_tick=8192\nscripts_enabled=true\nscripts_ops_only=false\n"
                    + "script_ms_per_tick=2\nscript_max_busy_seconds=5\nscript_too_busy_seconds=30\nscript_max_lua_kb=64\n"
                    + "script_max_images=8\nscript_max_image_kb=2048\n" + String.join("\n", lines) + "\n");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        BillboardConfig.load();
    }

    public static Path newWorld() {
        try {
            return Files.createTempDirectory(GAME_DIR, "world");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tick();
            Minecraft.getInstance().tick();
        }
    }

    public void set(BlockPos pos, Block block) {
        level.setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL);
    }

    public BlockState at(int x, int y, int z) {
        return level.getBlockState(new BlockPos(x, y, z));
    }

    /** Fills the box between the corners with the block. */
    public void fill(BlockPos from, BlockPos to, Block block) {
        for (BlockPos pos : BlockPos.betweenClosed(from, to)) set(pos.immutable(), block);
    }
}
