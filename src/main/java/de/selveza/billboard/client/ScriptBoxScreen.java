/*
 * Shows the state the server pushes in through setState, sends Restart, Stop and Delete actions,
 * and uploads dropped Lua and image files in chunks. The state carries the status, file list,
 * console lines, edit permission, folder and size limits. init builds its buttons from the current
 * state, so setState rebuilds the widgets only when permission, file list or folder change. Status
 * and console changes only need a redraw, because the label methods read the state every frame. In
 * single-player, right-clicking a file row opens that file with the operating system. A short note
 * beside the buttons reports the result of the last action, and each new state clears it.
 */
package de.selveza.billboard.client;

import com.mojang.blaze3d.Blaze3D;

import de.selveza.billboard.menu.ScriptBoxMenu;
import de.selveza.billboard.net.ScriptBoxActionPayload;
import de.selveza.billboard.net.ScriptBoxStatePayload;
import de.selveza.billboard.net.ScriptUploadPayload;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * The ScriptBox GUI: an output console, a file list with remove buttons,
 * Restart/Stop, a folder button (single-player) and drag&amp;drop upload via
 * {@link #onFilesDrop}.
 */
public class ScriptBoxScreen extends AbstractContainerScreen<ScriptBoxMenu> {
	private static final int WIDTH = 256;
	private static final int HEIGHT = 222;

	/**
	 * Layout in pixels from topPos: the file header sits at FILES_Y, rows start 12 px lower and
	 * are FILE_ROW high, and at most MAX_FILE_ROWS are drawn or clickable.
	 */
	private static final int FILES_Y = 18;
	private static final int FILE_ROW = 11;
	private static final int MAX_FILE_ROWS = 7;
	/**
	 * The console shows the last OUTPUT_LINES lines, each 10 px high, starting 13 px below
	 * OUTPUT_Y.
	 */
	private static final int OUTPUT_Y = 112;
	private static final int OUTPUT_LINES = 7;

	private static final int PANEL = 0xFFC6C6C6;
	private static final int DARK = 0xFF555555;
	private static final int LABEL = 0xFF404040;

	/**
	 * Stays null until the first setState, so every method checks for null before using it.
	 */
	private ScriptBoxStatePayload state;
	private Component note = Component.empty();
	private boolean noteError;

	public ScriptBoxScreen(ScriptBoxMenu menu, Inventory inventory, Component title) {
		super(menu, inventory, title, WIDTH, HEIGHT);
	}

	@Override
	protected void init() {
		super.init();
		// Before any state has arrived, Restart and Stop are shown but disabled and no remove
		// buttons exist.
		boolean canEdit = state != null && state.canEdit();
		Button restart = addRenderableWidget(Button.builder(Component.translatable("gui.billboard.script.restart"),
				b -> send(ScriptBoxActionPayload.Action.RESTART, "")).bounds(leftPos + 8, topPos + HEIGHT - 22, 70, 18)
				.build());
		Button stop = addRenderableWidget(Button.builder(Component.translatable("gui.billboard.stop"),
				b -> send(ScriptBoxActionPayload.Action.STOP, "")).bounds(leftPos + 82, topPos + HEIGHT - 22, 70, 18)
				.build());
		restart.active = canEdit;
		stop.active = canEdit;
		// Folder button only when the folder is local (single-player).
		var folder = localFolder();
		if (folder != null) {
			Button open = addRenderableWidget(Button.builder(Component.translatable("gui.billboard.script.folder"),
					b -> Blaze3D.openPath(folder)).bounds(leftPos + WIDTH - 66, topPos + FILES_Y - 3, 58, 12).build());
			open.setTooltip(Tooltip.create(Component.translatable("gui.billboard.script.folder_tooltip")));
		}

		if (state != null && canEdit) {
			List<ScriptBoxStatePayload.FileEntry> files = state.files();
			// Only the visible rows get a remove button, matching the rows drawn in extractLabels.
			for (int i = 0; i < Math.min(files.size(), MAX_FILE_ROWS); i++) {
				String name = files.get(i).name();
				// The name is captured per iteration, so each button deletes its own file.
				Button remove = addRenderableWidget(Button.builder(Component.literal("x"),
						b -> send(ScriptBoxActionPayload.Action.DELETE, name))
						.bounds(leftPos + WIDTH - 20, topPos + FILES_Y + 12 + i * FILE_ROW - 1, 11, 10).build());
				remove.setTooltip(Tooltip.create(Component.translatable("gui.billboard.script.remove", name)));
			}
		}
	}

	// --- direct file open (SinglePlayer only) ------------------------------

	/** The ScriptBox folder, but only when it is local (single-player). */
	private Path localFolder() {
		if (state == null || state.folder().isEmpty()) {
			return null;
		}
		// The folder string is only turned into a Path when this client runs an integrated server;
		// otherwise the method returns null.
		return Minecraft.getInstance().hasSingleplayerServer() ? Path.of(state.folder()) : null;
	}

	/** The file-list row under the mouse, or -1. */
	private int fileRowAt(double mouseX, double mouseY) {
		// The right edge stops at WIDTH - 22, so the remove-button column never counts as a row.
		if (state == null || mouseX < leftPos + 8 || mouseX >= leftPos + WIDTH - 22) {
			return -1;
		}
		double off = mouseY - topPos - FILES_Y - 12;
		// A negative offset is checked first because the int cast truncates toward zero, which
		// would map -5 / 11 to row 0. For example, mouseY = topPos + 55 gives off 25 and row 2.
		int row = off < 0 ? -1 : (int) (off / FILE_ROW);
		return row >= 0 && row < Math.min(state.files().size(), MAX_FILE_ROWS) ? row : -1;
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		// Single player only: a right click on a file row opens the file with the OS.
		var folder = localFolder();
		int row = fileRowAt(event.x(), event.y());
		// Button 1 is the right mouse button. The click is consumed even when the file is missing,
		// so it never reaches the container's slot handling.
		if (folder != null && row >= 0 && event.button() == 1) {
			Path target = folder.resolve(state.files().get(row).name());
			if (Files.isRegularFile(target)) {
				Blaze3D.openPath(target);
				note(Component.translatable("gui.billboard.script.opened", target.getFileName().toString()), false);
			}
			return true;
		}
		return super.mouseClicked(event, doubleClick);
	}

	public void setState(ScriptBoxStatePayload newState) {
		// Only changes that affect the widget set count as structural; status and console updates
		// skip the rebuild.
		boolean structural = state == null || state.canEdit() != newState.canEdit()
				|| !state.files().equals(newState.files()) || !state.folder().equals(newState.folder());
		state = newState;
		note = Component.empty();
		if (structural) {
			// rebuildWidgets runs init again, so the buttons pick up the new permission and file
			// names.
			rebuildWidgets();
		}
	}

	private void send(ScriptBoxActionPayload.Action action, String fileName) {
		ClientPlayNetworking.send(new ScriptBoxActionPayload(action, fileName));
	}

	private void note(Component message, boolean error) {
		note = message;
		noteError = error;
	}

	// --- drag & drop upload -------------------------------------------------

	/**
	 * Routes dropped paths: Lua sources and image files are uploaded to the
	 * ScriptBox; anything else is reported as ignored.
	 */
	public void onFilesDrop(List<Path> paths) {
		// Drops that arrive before the first state are silently ignored.
		if (state == null) {
			return;
		}
		if (!state.canEdit()) {
			note(Component.translatable("gui.billboard.script.not_yours"), true);
			return;
		}
		List<Path> lua = new ArrayList<>();
		List<Path> images = new ArrayList<>();
		List<String> ignored = new ArrayList<>();
		for (Path path : paths) {
			String name = path.getFileName().toString();
			String lower = name.toLowerCase(Locale.ROOT);
			// Directories and missing paths go to the ignored list before the extension check,
			// which is case-insensitive.
			if (!Files.isRegularFile(path)) {
				ignored.add(name);
			} else if (lower.endsWith(".lua")) {
				lua.add(path);
			} else if (Arrays.asList(".png", ".jpg", ".jpeg", ".gif", ".bmp").stream()
					.anyMatch(lower::endsWith)) {
				images.add(path);
			} else {
				ignored.add(name);
			}
		}
		// More than one Lua file rejects the whole drop before anything is sent.
		if (lua.size() > 1) {
			note(Component.translatable("gui.billboard.script.one_program"), true);
			return;
		}
		// Images are sent first and the program last, so the program arrives after the images it
		// may use.
		List<Path> toSend = new ArrayList<>(images);
		toSend.addAll(lua); // the program last
		String failed = null;
		for (Path path : toSend) {
			String name = path.getFileName().toString();
			boolean isLua = lua.contains(path);
			// The limits are in KB; multiplying by 1024L gives a long byte count, so a maxLuaKb of
			// 64 allows 65536 bytes.
			long limit = (isLua ? state.maxLuaKb() : state.maxImageKb()) * 1024L;
			try {
				byte[] data = Files.readAllBytes(path);
				// The file is read fully before the size check. An oversized file is skipped while
				// the others are still sent, and failed keeps only the last error.
				if (data.length > limit) {
					failed = name + " > " + (limit / 1024) + " KB";
					continue;
				}
				upload(name, data);
			} catch (IOException e) {
				failed = name + ": " + e.getMessage();
			}
		}
		// Only one note is shown, in this order of priority: a send failure, then ignored names,
		// then the success count.
		if (failed != null) {
			note(Component.translatable("gui.billboard.script.not_sent", failed), true);
		} else if (!ignored.isEmpty()) {
			note(Component.translatable("gui.billboard.script.ignored", String.join(", ", ignored)), true);
		} else if (!toSend.isEmpty()) {
			note(Component.translatable("gui.billboard.script.sending", toSend.size()), false);
		}
	}

	/** Sends one file as chunk packets of at most 30000 bytes. */
	private static void upload(String name, byte[] data) {
		// Each packet carries the name, the total length and its offset. An empty file sends no
		// packet, because the loop body never runs.
		for (int offset = 0; offset < data.length; offset += ScriptUploadPayload.CHUNK) {
			int length = Math.min(ScriptUploadPayload.CHUNK, data.length - offset);
			ClientPlayNetworking.send(new ScriptUploadPayload(name, data.length, offset,
					Arrays.copyOfRange(data, offset, offset + length)));
		}
	}

	// --- drawing ------------------------------------------------------------

	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		super.extractBackground(graphics, mouseX, mouseY, partialTick);
		int x = leftPos;
		int y = topPos;
		graphics.fill(x, y, x + WIDTH, y + HEIGHT, PANEL);
		graphics.outline(x, y, WIDTH, HEIGHT, DARK);
		// file list
		graphics.fill(x + 7, y + FILES_Y + 10, x + WIDTH - 7, y + FILES_Y + 12 + FILE_ROW * MAX_FILE_ROWS, 0xFFE8E8E8);
		graphics.outline(x + 7, y + FILES_Y + 10, WIDTH - 14, FILE_ROW * MAX_FILE_ROWS + 2, DARK);
		// console
		graphics.fill(x + 7, y + OUTPUT_Y + 10, x + WIDTH - 7, y + OUTPUT_Y + 12 + 10 * OUTPUT_LINES, 0xFF1E1E1E);
	}

	@Override
	protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
		graphics.text(font, title, 8, 6, LABEL, false);
		if (state == null) {
			return;
		}
		// Status strings other than Running and Error are drawn in amber.
		int statusColor = switch (state.status()) {
			case "Running" -> 0xFF207020;
			case "Error" -> 0xFFA02020;
			default -> 0xFF806000;
		};
		graphics.text(font, state.status(), WIDTH - 8 - font.width(state.status()), 6, statusColor, false);

		// file list
		String header = Component.translatable("gui.billboard.script.files", state.maxImages()).getString();
		// When the folder button occupies the top right, the header gets 62 px less width.
		int headerWidth = localFolder() != null ? WIDTH - 78 : WIDTH - 16;
		graphics.text(font, fit(header, headerWidth), 8, FILES_Y, LABEL, false);
		List<ScriptBoxStatePayload.FileEntry> files = state.files();
		if (files.isEmpty()) {
			graphics.text(font, Component.translatable("gui.billboard.script.drop_hint"), 12, FILES_Y + 13, 0xFF707070,
					false);
		}
		for (int i = 0; i < Math.min(files.size(), MAX_FILE_ROWS); i++) {
			ScriptBoxStatePayload.FileEntry file = files.get(i);
			int lineY = FILES_Y + 13 + i * FILE_ROW;
			boolean isProgram = file.name().toLowerCase(Locale.ROOT).endsWith(".lua");
			// KB values are rounded to the nearest whole KB: 1536 bytes gives (1536 + 512) / 1024
			// = 2 KB, and 1023 bytes stays "1023 B".
			String size = file.size() < 1024 ? file.size() + " B" : ((file.size() + 512) / 1024) + " KB";
			graphics.text(font, fit(file.name(), 170), 12, lineY, isProgram ? 0xFF2050A0 : LABEL, false);
			graphics.text(font, size, WIDTH - 26 - font.width(size), lineY, 0xFF707070, false);
		}

		// console
		graphics.text(font, Component.translatable("gui.billboard.script.output"), 8, OUTPUT_Y, LABEL, false);
		List<ScriptBoxStatePayload.Line> lines = state.lines();
		int first = Math.max(0, lines.size() - OUTPUT_LINES);
		for (int i = first; i < lines.size(); i++) {
			ScriptBoxStatePayload.Line line = lines.get(i);
			graphics.text(font, fit(line.text(), WIDTH - 22), 11, OUTPUT_Y + 13 + (i - first) * 10,
					line.error() ? 0xFFFF6060 : 0xFFE0E0E0, false);
		}
		if (!note.getString().isEmpty()) {
			// The note starts at x 158, just right of the Stop button, which ends at 82 + 70 =
			// 152.
			graphics.text(font, fit(note.getString(), WIDTH - 164), 158, HEIGHT - 17, noteError ? 0xFFA02020 : 0xFF207020, false);
		}
	}

	private String fit(String text, int width) {
		if (font.width(text) <= width) {
			return text;
		}
		// Width for the ellipsis is reserved before cutting, and trailing spaces are stripped so
		// "..." follows the last visible character.
		return font.plainSubstrByWidth(text, width - font.width("...")).stripTrailing() + "...";
	}

	@Override
	protected void extractTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
		super.extractTooltip(graphics, mouseX, mouseY);
		if (state != null && mouseX >= leftPos + 7 && mouseX < leftPos + WIDTH - 7) {
			// Division truncates toward zero, so the mouseY check below is needed to reject
			// positions above the first console line.
			int row = (mouseY - topPos - OUTPUT_Y - 13) / 10;
			List<ScriptBoxStatePayload.Line> lines = state.lines();
			int first = Math.max(0, lines.size() - OUTPUT_LINES);
			if (mouseY >= topPos + OUTPUT_Y + 13 && row < OUTPUT_LINES && first + row < lines.size()) {
				String text = lines.get(first + row).text();
				// A console tooltip appears only when fit would have shortened the line, so it
				// shows the full text.
				if (font.width(text) > WIDTH - 22) {
					graphics.setTooltipForNextFrame(Component.literal(text), mouseX, mouseY);
				}
			}
		}
		if (localFolder() != null && fileRowAt(mouseX, mouseY) >= 0) {
			graphics.setTooltipForNextFrame(Component.translatable("gui.billboard.script.open_file"), mouseX, mouseY);
		}
		// The note's hover band runs from HEIGHT - 18 to HEIGHT - 8, covering the line drawn at
		// HEIGHT - 17, so a shortened note can be read in full.
		if (!note.getString().isEmpty() && mouseX >= leftPos + 158 && mouseY >= topPos + HEIGHT - 18
				&& mouseY < topPos + HEIGHT - 8) {
			graphics.setTooltipForNextFrame(note, mouseX, mouseY);
		}
	}
}
