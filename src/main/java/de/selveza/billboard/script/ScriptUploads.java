package de.selveza.billboard.script;

import de.selveza.billboard.BillboardConfig;
import de.selveza.billboard.menu.ScriptBoxMenu;
import de.selveza.billboard.net.ScriptBoxActionPayload;
import de.selveza.billboard.net.ScriptUploadPayload;
import de.selveza.billboard.wall.Picture;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerPlayer;

/**
 * Receives the files a player uploads into the Script Box they have open, in chunks,
 * and handles the menu's buttons.
 *
 * Uploads are validated before they are stored. Images are also checked for
 * decodability off the server thread; a file the mod can't read is never stored.
 */
public final class ScriptUploads {
    /**
     * One upload in progress; the buffer is presized to the announced total, which check() has
     * already bounded by the configured limits.
     */
    private record Upload(ScriptBoxBlockEntity box, String name, int total, ByteArrayOutputStream data) {}

    /** Running uploads, one per player. */
    private static final Map<UUID, Upload> UPLOADS = new HashMap<>();

    private ScriptUploads() {}

    /** The Script Box the player has open, if they may change it; otherwise null. */
    private static ScriptBoxBlockEntity editableBox(ServerPlayer player) {
        // Returns null without a message when no Script Box menu is open or it is no longer valid;
        // only a refused edit is reported to the box.
        if (!(player.containerMenu instanceof ScriptBoxMenu menu) || menu.box() == null || !menu.stillValid(player)) {
            return null;
        }
        ScriptBoxBlockEntity box = menu.box();
        if (!box.canEdit(player)) {
            box.print(player.getName().getString() + " may not change this Script Box; only its owner"
                    + (BillboardConfig.scriptsOpsOnly() ? " (server: operators only)" : " and operators") + " may.",
                    true);
            return null;
        }
        return box;
    }

    /** Apply a button the player pressed in the Script Box menu. */
    public static void action(ServerPlayer player, ScriptBoxActionPayload payload) {
        ScriptBoxBlockEntity box = editableBox(player);
        if (box == null) return;
        switch (payload.action()) {
            case RESTART -> box.restart();
            case STOP -> box.stop();
            case DELETE -> box.deleteFile(payload.name());
            // Unknown actions are ignored.
            default -> { }
        }
    }

    /** Handle one chunk from the client. Chunks must arrive in order: offset-0 chunk first. */
    public static void receive(ServerPlayer player, ScriptUploadPayload piece) {
        Upload upload = UPLOADS.get(player.getUUID());
        // An offset-0 chunk always starts over, so any earlier unfinished upload of this player is
        // dropped or replaced here.
        if (piece.offset() == 0) {
            // Possibly a new upload — but only if the player may edit the Script Box they have open.
            ScriptBoxBlockEntity box = editableBox(player);
            if (box == null) {
                UPLOADS.remove(player.getUUID());
                return;
            }
            String problem = check(box, piece.name(), piece.total());
            if (problem != null) {
                box.print(problem, true);
                UPLOADS.remove(player.getUUID());
                return;
            }
            upload = new Upload(box, piece.name(), piece.total(), new ByteArrayOutputStream(piece.total()));
            UPLOADS.put(player.getUUID(), upload);
        }
        // Reject anything out of order, for another file or another box.
        if (upload == null || !upload.name().equals(piece.name())
                || upload.data().size() != piece.offset() || upload.box().isRemoved()
                || !(player.containerMenu instanceof ScriptBoxMenu menu) || menu.box() != upload.box()) {
            // Any mismatch drops the whole upload, and the client must start again at offset 0. A
            // missing or repeated chunk shows up as a size that differs from the offset, and
            // closing or switching the menu also ends the upload.
            UPLOADS.remove(player.getUUID());
            return;
        }
        upload.data().write(piece.data(), 0, piece.data().length);
        // The chunk is written before this check, so a chunk that runs past the total drops the
        // whole upload, not only its excess.
        if (upload.data().size() > upload.total()) { // more bytes than announced — malformed
            upload.box().print(upload.name() + ": more data than announced, dropped.", true);
            UPLOADS.remove(player.getUUID());
            return;
        }
        if (upload.data().size() == upload.total()) {
            // Removed before finish() so that a fresh upload can start while an image is still
            // being checked.
            UPLOADS.remove(player.getUUID());
            finish(upload);
        }
    }

    /** Drop a player's half-finished upload. */
    public static void forget(UUID player) {
        UPLOADS.remove(player);
    }

    /**
     * Returns a message for the player, or null if the file may be stored. It is called again just
     * before an image is stored, because the image limit is counted against what is on disk.
     */
    static String check(ScriptBoxBlockEntity box, String name, int size) {
        if (!ScriptStorage.isValidName(name)) {
            return name + ": please use only letters, digits, _ - and . in file names.";
        }
        boolean program = ScriptStorage.isProgram(name);
        if (!program && !ScriptStorage.isImage(name)) {
            return name + ": only one .lua file and images (.png, .jpg, .gif, .bmp) go into a Script Box.";
        }
        if (size <= 0) {
            return name + " is empty.";
        }
        // Limits are in KB of 1024 bytes. With a limit of 64, 65536 bytes pass and 65537 fail.
        if (program && size > BillboardConfig.scriptMaxLuaKb() * 1024) {
            return name + " is larger than " + BillboardConfig.scriptMaxLuaKb() + " KB.";
        }
        if (!program && size > BillboardConfig.scriptMaxImageKb() * 1024) {
            return name + " is larger than " + BillboardConfig.scriptMaxImageKb() + " KB.";
        }
        // Replacing an existing image does not raise the count.
        if (!program && box.getLevel() != null && box.getLevel().getServer() != null) {
            Path folder = box.folder(box.getLevel().getServer());
            long images = ScriptStorage.files(folder).stream()
                .map(p -> p.getFileName().toString())
                .filter(n -> ScriptStorage.isImage(n) && !n.equals(name))
                .count();
            // Without a level or server the image count is not checked. With a maximum of 8 and 8
            // images stored, re-uploading one of them counts 7 and passes.
            if (images >= BillboardConfig.scriptMaxImages()) {
                return "This box already holds " + images + " images, the most allowed. Remove one first.";
            }
        }
        return null;
    }

    private static void finish(Upload upload) {
        byte[] data = upload.data().toByteArray();
        ScriptBoxBlockEntity box = upload.box();

        if (ScriptStorage.isProgram(upload.name())) {
            // Programs must be valid UTF-8 text.
            try {
                // A fresh decoder reports malformed input by throwing instead of substituting
                // replacement characters, so any invalid byte sequence rejects the program.
                StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data));
            } catch (CharacterCodingException e) {
                box.print(upload.name() + " is not a text file in UTF-8.", true);
                return;
            }
            box.storeFile(upload.name(), data);
            return;
        }

        // Image: check that it decodes, off the server thread, before it is ever stored.
        box.print("Checking " + upload.name() + "...", false);
        // The bytes come from toByteArray(), which returns a copy, so the background decode has
        // its own array.
        CompletableFuture.runAsync(() -> {
            String problem = null;
            try {
                Picture.decode(data);
            } catch (Picture.PictureException e) {
                problem = upload.name() + ": " + e.getMessage();
            } catch (RuntimeException e) {
                problem = upload.name() + " is not an image the mod can read.";
            }
            final String result = problem;
            box.onServerThread(() -> {
                // The box may have been broken while the image was decoded; in that case nothing
                // is stored or printed.
                if (box.isRemoved()) return;
                if (result != null) {
                    box.print(result, true);
                    return;
                }
                // Re-check the limits now: other uploads may have been stored meanwhile.
                String late = check(box, upload.name(), data.length);
                if (late != null) {
                    box.print(late, true);
                    return;
                }
                box.storeFile(upload.name(), data);
            });
        }, ScriptThreads.IMAGES);
    }
}
