// Stand-in for the game's start together with Fabric Loader's: registers vanilla content, calls the mods' main and
// client entrypoints from fabric.mod.json, starts the integrated server with an overworld and its local player,
// ticks it 20 times a second and runs each line of standard input as an operator's command; end of input makes
// the player leave and stops the server.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

public final class Main {
    private static final String END = "\0end";

    public static void main(String[] args) throws InterruptedException {
        Bootstrap.bootStrap();
        FabricLoader loader = FabricLoader.getInstance();
        // The host carries the ComputerCraft stand-in, so that mod counts as loaded.
        loader.addLoadedMod("computercraft");
        loader.getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        loader.getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
        MinecraftServer server = new MinecraftServer(loader.getGameDir());
        Minecraft client = Minecraft.start(server.addPlayer("Player", true));
        server.start();

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException e) {
                e.printStackTrace();
            }
            lines.add(END);
        }, "Console");
        console.setDaemon(true);
        console.start();

        while (true) {
            long next = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(50);
            server.tick();
            client.tick();
            for (String line; (line = lines.poll()) != null; ) {
                if (line == END) {
                    server.removePlayer(client.serverPlayer());
                    server.stop();
                    return;
                }
                if (!line.isBlank()) server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line.strip());
            }
            TimeUnit.NANOSECONDS.sleep(Math.max(0, next - System.nanoTime()));
        }
    }
}
