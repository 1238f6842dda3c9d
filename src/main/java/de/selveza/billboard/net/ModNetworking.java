/*
 * Registers every payload type this mod sends or receives, then installs the server-side handlers.
 * Script box actions, uploads and disconnect cleanup are passed to ScriptUploads. Engine button
 * presses and palette picks are handled inline, against the engine menu the sending player
 * currently has open.
 */
package de.selveza.billboard.net;

import de.selveza.billboard.block.BillboardEngineBlockEntity;
import de.selveza.billboard.block.EngineController;
import de.selveza.billboard.menu.BillboardEngineMenu;
import de.selveza.billboard.script.ScriptUploads;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class ModNetworking {
    public static void initialize() {
        // The types must be registered before registerGlobalReceiver, because Fabric rejects
        // receivers for unregistered payload types.
        PayloadTypeRegistry.serverboundPlay().register(EngineActionPayload.TYPE, EngineActionPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(PixelSamplePayload.TYPE, PixelSamplePayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(EngineStatusPayload.TYPE, EngineStatusPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(ScriptBoxActionPayload.TYPE, ScriptBoxActionPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(ScriptUploadPayload.TYPE, ScriptUploadPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ScriptBoxStatePayload.TYPE, ScriptBoxStatePayload.STREAM_CODEC);
        ServerPlayNetworking.registerGlobalReceiver(ScriptBoxActionPayload.TYPE,
                (payload, context) -> ScriptUploads.action(context.player(), payload));
        ServerPlayNetworking.registerGlobalReceiver(ScriptUploadPayload.TYPE,
                (payload, context) -> ScriptUploads.receive(context.player(), payload));
        // Drops any per-player upload state when that player leaves.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                ScriptUploads.forget(handler.getPlayer().getUUID()));

        ServerPlayNetworking.registerGlobalReceiver(EngineActionPayload.TYPE, (payload, context) -> {
            // A packet counts only if the player has an engine menu open, the server-side engine
            // is attached, and the player can still use it. Anything else is ignored silently.
            if (!(context.player().containerMenu instanceof BillboardEngineMenu menu)
                    || menu.engine() == null
                    || !menu.stillValid(context.player())) return;

            BillboardEngineBlockEntity engine = menu.engine();
            EngineController holder = engine.controller();
            // A claimed engine refuses GO with a message naming its controller and ignores SAVE.
            // STOP and RESTORE still run, but without the sent settings.
            if (holder != null) {
                if (payload.action() == EngineActionPayload.Action.GO) {
                    BillboardEngineMenu.tell(context.player(), Component.translatable("message.billboard.claimed", holder.describe()));
                    return;
                }

                // a claimed engine takes no settings from the screen
                if (payload.action() == EngineActionPayload.Action.SAVE) return;
            } else {
                // On an unclaimed engine, every action first applies the text, speed and size. So
                // GO with text "hi" saves that text and then starts.
                engine.applySettings(payload.text(), payload.speed(), payload.size());
            }

            Component message = switch (payload.action()) {
                case GO -> engine.go();
                case STOP -> engine.stop();
                case RESTORE -> engine.restore();
                case SAVE -> null; // applied above, unless the engine is claimed
            };
            if (message != null) {
                BillboardEngineMenu.tell(context.player(), message);
            }
        });

        ServerPlayNetworking.registerGlobalReceiver(PixelSamplePayload.TYPE, (payload, context) -> {
            if (!(context.player().containerMenu instanceof BillboardEngineMenu menu)
                    || menu.engine() == null
                    || !menu.stillValid(context.player())) return;

            // a claimed engine keeps its sample
            if (menu.engine().controller() != null) return;

            // An unknown item id leaves the optional empty, and a known non-pixel item is filtered
            // out; in both cases nothing changes.
            BuiltInRegistries.ITEM.getOptional(payload.item())
                    .map(ItemStack::new)
                    .filter(BillboardEngineBlockEntity::isValidPixel)
                    .ifPresent(menu::setPixelSample);
        });
    }
}
