package de.selveza.billboard.script;

import de.selveza.billboard.ModBlocks;
import de.selveza.billboard.block.Wall20;
import de.selveza.billboard.net.ScriptUploadPayload;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/** The 20 x 9 wall with its engine ready, and a Script Box placed by the player north of the engine. */
public class Box extends Wall20 {
    public static final BlockPos POS = new BlockPos(0, 64, -1);
    public final ScriptBoxBlockEntity box;

    public Box() {
        ready();
        host.player.closeContainer();
        host.player.getInventory().setItem(8, new ItemStack(ModBlocks.SCRIPT_BOX));
        host.player.useItemOn(InteractionHand.MAIN_HAND, POS.relative(Direction.DOWN), Direction.UP);
        box = (ScriptBoxBlockEntity) host.level.getBlockEntity(POS);
    }

    /** The player opens the box with an empty hand. */
    public void open(ServerPlayer who) {
        who.getInventory().setSelectedSlot(7);
        who.useItemOn(InteractionHand.MAIN_HAND, POS, Direction.NORTH);
    }

    /** Sends the file in chunks as that player's client would, after opening the box. */
    public void upload(ServerPlayer who, String name, byte[] data) {
        open(who);
        for (int offset = 0; offset < data.length; offset += ScriptUploadPayload.CHUNK) {
            byte[] chunk = Arrays.copyOfRange(data, offset, Math.min(data.length, offset + ScriptUploadPayload.CHUNK));
            ServerPlayNetworking.deliver(who, new ScriptUploadPayload(name, data.length, offset, chunk));
        }
    }

    /** Uploads main.lua as the owner; the box restarts with it. */
    public void run(String program) {
        upload(host.player, "main.lua", program.getBytes(StandardCharsets.UTF_8));
    }

    public List<String> lines() {
        return box.lines().stream().map(ScriptBoxBlockEntity.Line::text).toList();
    }

    public String lastLine() {
        return lines().getLast();
    }

    public ScriptState state() {
        return host.level.getBlockState(POS).getValue(ScriptBoxBlock.STATE);
    }

    /** Ticks until the line shows up, at most the given ticks, a millisecond apart so that work off the server thread can finish. */
    public boolean tickUntil(String line, int ticks) {
        for (int i = 0; i < ticks && !lines().contains(line); i++) {
            host.tick(1);
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return lines().contains(line);
    }
}
