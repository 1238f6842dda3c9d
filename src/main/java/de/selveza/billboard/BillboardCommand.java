/*
 * Registers the /billboard command tree, limited to gamemaster permission level, and sends its two
 * branches to handlers. Each handler looks up a block entity at a loaded position and checks its
 * kind first. A handler returns 1 on success and 0 on failure, and a failure always comes with a
 * failure message to the command source.
 */
package de.selveza.billboard;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import de.selveza.billboard.block.BillboardEngineBlockEntity;
import de.selveza.billboard.script.ScriptBoxBlockEntity;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * The operator-only commands {@code /billboard runoff <engine>} and
 * {@code /billboard script <box> restart|stop|status}.
 */
public final class BillboardCommand {
	private BillboardCommand() {}

	public static void initialize() {
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> dispatcher.register(Commands.literal("billboard")
				.requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
				.then(Commands.literal("runoff").then(Commands.argument("engine", BlockPosArgument.blockPos()).executes(BillboardCommand::runOff)))
				.then(Commands.literal("script")
						.then(Commands.argument("box", BlockPosArgument.blockPos())
								.then(Commands.literal("restart").executes(c -> script(c, "restart")))
								.then(Commands.literal("stop").executes(c -> script(c, "stop")))
								.then(Commands.literal("status").executes(c -> script(c, "status")))))));
	}

	/**
	 * One handler serves all three actions: restart and stop act on the box first, while status
	 * changes nothing. Every action then reports the box's status text, and status alone also
	 * lists the box's folder and its lines, with error lines red and the others gray.
	 */
	private static int script(CommandContext<CommandSourceStack> ctx, String action) throws CommandSyntaxException {
		CommandSourceStack source = ctx.getSource();
		// getLoadedBlockPos throws a command syntax error for a position that is not loaded, so
		// the block entity lookup below only sees loaded positions.
		BlockPos pos = BlockPosArgument.getLoadedBlockPos(ctx, "box");
		if (!(source.getLevel().getBlockEntity(pos) instanceof ScriptBoxBlockEntity box)) {
			source.sendFailure(Component.translatable("message.billboard.no_script_box", pos.getX(), pos.getY(), pos.getZ()));
			return 0;
		}
		switch (action) {
			case "restart" -> box.restart();
			case "stop" -> box.stop();
			default -> {}
		}
		source.sendSuccess(() -> Component.translatable("message.billboard.script_status", box.statusText()), false);
		if (action.equals("status")) {
			source.sendSuccess(() -> Component.literal(box.folder(source.getServer()).toString()), false);
			for (ScriptBoxBlockEntity.Line line : box.lines()) {
				source.sendSuccess(() -> Component.literal(line.text()).withStyle(line.error() ? ChatFormatting.RED : ChatFormatting.GRAY), false);
			}
		}
		return 1;
	}

	/**
	 * Refuses an engine that has a controller and names that controller in the failure. Otherwise
	 * it asks the engine to run off.
	 */
	private static int runOff(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		CommandSourceStack source = ctx.getSource();
		BlockPos pos = BlockPosArgument.getLoadedBlockPos(ctx, "engine");
		if (!(source.getLevel().getBlockEntity(pos) instanceof BillboardEngineBlockEntity engine)) {
			source.sendFailure(Component.translatable("message.billboard.no_engine", pos.getX(), pos.getY(), pos.getZ()));
			return 0;
		}
		if (engine.controller() != null) {
			source.sendFailure(Component.translatable("message.billboard.claimed", engine.controller().describe()));
			return 0;
		}
		// runOff returns a message for both outcomes, so success is judged by whether the engine
		// is running off afterwards, not by the message.
		Component message = engine.runOff();
		if (!engine.isRunningOff()) {
			source.sendFailure(message);
			return 0;
		}
		source.sendSuccess(() -> message, false);
		return 1;
	}
}
