/*
 * The block entity behind a Script Box keeps a capped log, a persisted folder id, an owner, a
 * halted flag and at most one ScriptRunner. serverTick launches the program once per loaded
 * instance unless it is halted, then gives the runner one slice per tick. start checks the config,
 * the folder's .lua files, the touching engines and the file size before handing the bytes to
 * ScriptRunner. Every outcome is logged through print, and runnerChanged mirrors ScriptState into
 * the block state. Editor calls work on the same folder and log, and ScriptRunner calls print and
 * runnerChanged when it ends.
 */
package de.selveza.billboard.script;

import de.selveza.billboard.BillboardConfig;
import de.selveza.billboard.ModBlockEntities;
import de.selveza.billboard.block.BillboardEngineBlockEntity;
import de.selveza.billboard.menu.ScriptBoxMenu;
import de.selveza.billboard.net.ScriptBoxStatePayload;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.fabricmc.fabric.api.menu.v1.ExtendedMenuProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** The Script Box: console log plus the running script. Runs on the server thread only. */
public class ScriptBoxBlockEntity extends BlockEntity implements ExtendedMenuProvider<ScriptBoxMenu.OpenData> {
    /** Last 50 lines on screen. Longer messages are cut. */
    public static final int MAX_LINES = 50;

    /**
     * A 250-character line is stored as its first 200 characters plus "...", so 203 characters in
     * all.
     */
    private static final int MAX_LINE_LENGTH = 200;

    /** Random id; the folder next to the world holds the program and images. */
    private String id;

    /** Who placed the box. */
    private UUID owner;

    /** Stopped from the editor; cleared by restart(). */
    private boolean halted;

    /**
     * Set only by start and cleared by stop, stopRunner and setRemoved; a runner that ended or
     * failed by itself stays here until then, and statusText reports its end status.
     */
    private ScriptRunner runner;
    /**
     * False after construction and after setRemoved; it makes serverTick launch at most once, and
     * start sets it too, so a restart before the first tick is not followed by a second launch.
     */
    private boolean started;

    /**
     * The error flag of the newest line decides between ERROR and STOPPED in scriptState.
     */
    public record Line(String text, boolean error) {}

    /**
     * Oldest line at the head and newest at the tail; print trims the head.
     */
    private final Deque<Line> lines = new ArrayDeque<>();

    /** Goes up on every log or state change. */
    private int version;

    public ScriptBoxBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SCRIPT_BOX, pos, state);
    }

    /**
     * started is set even for a halted box, so the box stays idle until restart. The runner gets
     * the game time, against which it compares its wake tick.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, ScriptBoxBlockEntity box) {
        if (!box.started) {
            box.started = true;
            if (!box.halted) {
                box.start();
            }
        }
        if (box.runner != null) {
            box.runner.tick(level.getGameTime());
        }
    }

    /** Day time of the overworld clock. */
    static long dayTime(ServerLevel level) {
        return level.getOverworldClockTime();
    }

    // Editor buttons

    public void restart() {
        // stopRunner's runner.stop logs "Stopped." and updates the state itself, then start logs
        // its own result.
        halted = false;
        setChanged();
        stopRunner();
        start();
    }

    public void stop() {
        halted = true;
        setChanged();
        // A live runner logs "Stopped." itself when stopped; otherwise the line is printed here,
        // so the log always ends with a non-error line and scriptState gives STOPPED.
        if (runner != null && runner.isAlive()) {
            runner.stop();
        } else {
            print("Stopped.", false);
        }
        runner = null;
        runnerChanged();
    }

    private void stopRunner() {
        if (runner != null && runner.isAlive()) {
            runner.stop();
        }
        runner = null;
    }

    private void start() {
        started = true;
        runner = null;
        // On a client level, or before the level is set, runner stays null and nothing is logged.
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        if (!BillboardConfig.scriptsEnabled()) {
            print("Script Boxes are switched off on this server (scripts_enabled in billboard.properties).", true);
            runnerChanged();
            return;
        }
        Path folder = folder(serverLevel.getServer());
        List<Path> programs = ScriptStorage.programs(folder);
        if (programs.isEmpty()) {
            print("No program yet. Drop one .lua file onto this screen (or put it into " + folder + ").", true);
            runnerChanged();
            return;
        }
        if (programs.size() > 1) {
            print("More than one .lua file; keep only one.", true);
            runnerChanged();
            return;
        }
        int engines = countTouchingEngines();
        // Zero engines is allowed: the program still starts, and touchingEngine then returns null.
        if (engines > 1) {
            print("Touches " + engines + " engines, needs exactly 1.", true);
            runnerChanged();
            return;
        }
        Path program = programs.getFirst();
        try {
            // The multiplication is done in long; a limit of 64 gives 65536 bytes.
            if (Files.size(program) > BillboardConfig.scriptMaxLuaKb() * 1024L) {
                print(program.getFileName() + " is larger than " + BillboardConfig.scriptMaxLuaKb() + " KB.", true);
                runnerChanged();
                return;
            }
            // A load failure throws before runner is assigned, so runner stays null and the
            // message is logged as an error.
            runner = ScriptRunner.start(this, program.getFileName().toString(), Files.readAllBytes(program));
            print("Started " + program.getFileName() + ".", false);
        } catch (IOException e) {
            print("Could not read " + program.getFileName() + ".", true);
        } catch (Exception e) {
            // Some exceptions carry no message, so the exception's toString is logged instead.
            print(Objects.requireNonNullElse(e.getMessage(), e.toString()), true);
        }
        runnerChanged();
    }

    // State and log

    public ScriptState scriptState() {
        // SLEEPING counts as alive. Otherwise the state follows the last log line: after a failure
        // it is ERROR, but any later non-error print, such as "Got x", turns it into STOPPED.
        if (runner != null && runner.isAlive()) {
            return ScriptState.RUNNING;
        }
        Line last = lines.peekLast();
        return last != null && last.error() ? ScriptState.ERROR : ScriptState.STOPPED;
    }

    /** After every log or state change: bump version and update the block's state property. */
    void runnerChanged() {
        // version goes up even with no level or after removal; the block state is written only
        // when it differs, with UPDATE_CLIENTS only.
        version++;
        if (level == null || isRemoved()) {
            return;
        }
        BlockState state = getBlockState();
        ScriptState now = scriptState();
        // getValue throws for a state without the property, hence the hasProperty check first.
        if (state.hasProperty(ScriptBoxBlock.STATE) && state.getValue(ScriptBoxBlock.STATE) != now) {
            level.setBlock(worldPosition, state.setValue(ScriptBoxBlock.STATE, now), Block.UPDATE_CLIENTS);
        }
    }

    void print(String text, boolean isError) {
        version++;
        // The limit -1 keeps trailing empty parts, so "a\n" becomes the two lines "a" and "".
        // print only bumps version; callers that change the state call runnerChanged as well.
        for (String line : text.split("\n", -1)) {
            lines.addLast(new Line(line.length() > MAX_LINE_LENGTH ? line.substring(0, MAX_LINE_LENGTH) + "..." : line, isError));
        }
        while (lines.size() > MAX_LINES) {
            lines.removeFirst();
        }
    }

    public List<Line> lines() {
        // A copy, so callers cannot change the deque.
        return new ArrayList<>(lines);
    }

    public String statusText() {
        if (runner != null) {
            // The runner's own status can still be ENDED or FAILED after it ended by itself.
            return switch (runner.status()) {
                case RUNNING, SLEEPING -> "Running";
                case ENDED -> "Ended";
                case FAILED -> "Error";
                case STOPPED -> "Stopped";
            };
        }
        return scriptState() == ScriptState.ERROR ? "Error" : "Stopped";
    }

    // Host API bindings

    /** The only engine in the six neighbors, or null (none, or more than one). */
    public BillboardEngineBlockEntity touchingEngine() {
        if (level == null) {
            return null;
        }
        BillboardEngineBlockEntity found = null;
        for (Direction direction : Direction.values()) {
            if (level.getBlockEntity(worldPosition.relative(direction)) instanceof BillboardEngineBlockEntity engine) {
                if (found != null) {
                    // A second engine ends the scan at once with null.
                    return null;
                }
                found = engine;
            }
        }
        return found;
    }

    /** How many engines touch the box. */
    public int countTouchingEngines() {
        if (level == null) {
            return 0;
        }
        int count = 0;
        for (Direction direction : Direction.values()) {
            if (level.getBlockEntity(worldPosition.relative(direction)) instanceof BillboardEngineBlockEntity) {
                count++;
            }
        }
        return count;
    }

    // Storage

    /** The folder next to the world. Picks a new id if there is no valid one. */
    public Path folder(MinecraftServer server) {
        // A null id or one that is not 12 hex digits gets a fresh id, and setChanged makes sure it
        // is saved. The folder is not created here.
        if (id == null || ScriptStorage.folder(server, id) == null) {
            id = ScriptStorage.newId(server);
            setChanged();
        }
        return ScriptStorage.folder(server, id);
    }

    Path imageFile(String name) {
        // Gives null on a client level.
        return level instanceof ServerLevel serverLevel ? ScriptStorage.image(folder(serverLevel.getServer()), name) : null;
    }

    /** Runs the task on the server thread. */
    void onServerThread(Runnable task) {
        if (level instanceof ServerLevel serverLevel) {
            // On a non-server level the task is dropped and never runs.
            serverLevel.getServer().execute(task);
        }
    }

    /** A placed box gets a fresh id and a copy of the old folder. */
    void placedBy(UUID player) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        // If the box already had a valid id, that folder's files are copied into the new one, so
        // the new box never shares its folder.
        Path old = id == null ? null : ScriptStorage.folder(serverLevel.getServer(), id);
        id = ScriptStorage.newId(serverLevel.getServer());
        owner = player;
        ScriptStorage.copy(old, ScriptStorage.folder(serverLevel.getServer(), id));
        setChanged();
    }

    /** Who placed the box. */
    public UUID owner() {
        return owner;
    }

    /** Goes up on every log or state change. */
    public int version() {
        return version;
    }

    // Editor

    /** Ops always; the owner too, unless scripts are for ops only. */
    public boolean canEdit(ServerPlayer player) {
        // The COMMANDS_GAMEMASTER permission is what counts as op here.
        boolean op = player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
        if (BillboardConfig.scriptsOpsOnly()) {
            return op;
        }
        return op || player.getUUID().equals(owner);
    }

    /** The snapshot behind the editor. Only call on the server thread. */
    public ScriptBoxStatePayload statePayload(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        Path folder = folder(server);

        List<ScriptBoxStatePayload.FileEntry> files = new ArrayList<>();
        for (Path file : ScriptStorage.files(folder)) {
            long size;
            try {
                // A file whose size cannot be read is listed as 0 bytes, and sizes are capped at
                // Integer.MAX_VALUE.
                size = Files.size(file);
            } catch (IOException e) {
                size = 0;
            }
            files.add(new ScriptBoxStatePayload.FileEntry(file.getFileName().toString(), (int) Math.min(Integer.MAX_VALUE, size)));
        }

        List<ScriptBoxStatePayload.Line> shown = lines.stream()
                .map(line -> new ScriptBoxStatePayload.Line(line.text(), line.error())).toList();

        boolean canEdit = canEdit(player);
        String localFolder = "";
        // The path is sent only to editors on a non-dedicated server, and only after the folder
        // exists; otherwise the path stays empty.
        if (canEdit && !server.isDedicatedServer()) {
            try {
                Files.createDirectories(folder);
                localFolder = folder.toString();
            } catch (IOException ignored) {
            }
        }

        return new ScriptBoxStatePayload(statusText(), canEdit, files, shown,
            BillboardConfig.scriptMaxLuaKb(), BillboardConfig.scriptMaxImages(), BillboardConfig.scriptMaxImageKb(), localFolder);
    }

    /** Writes an uploaded file. Only call on the server thread. */
    void storeFile(String name, byte[] data) {
        // Invalid names are dropped without a log line.
        if (!(level instanceof ServerLevel serverLevel) || !ScriptStorage.isValidName(name)) {
            return;
        }
        Path folder = folder(serverLevel.getServer());
        try {
            Files.createDirectories(folder);
            if (ScriptStorage.isProgram(name)) {
                // Uploading a .lua file first deletes every existing program, so the folder keeps
                // one and start does not refuse to run.
                for (Path old : ScriptStorage.programs(folder)) {
                    Files.deleteIfExists(old);
                }
            }
            Files.write(folder.resolve(name), data);
        } catch (IOException e) {
            print("Could not save " + name + ".", true);
            return;
        }
        // 500 bytes gives 0 after integer division, which is raised to "1 KB"; 3000 bytes shows as
        // "2 KB".
        print("Got " + name + " (" + Math.max(1, data.length / 1024) + " KB).", false);
        // A program always restarts the box. Other files only when it is neither halted nor running.
        if (ScriptStorage.isProgram(name) || !halted && scriptState() != ScriptState.RUNNING) {
            restart();
        }
    }

    /** Deletes a file. Only call on the server thread. */
    void deleteFile(String name) {
        if (!(level instanceof ServerLevel serverLevel) || !ScriptStorage.isValidName(name)) {
            return;
        }
        try {
            // A name that does not exist logs nothing. Deleting does not restart or stop the
            // runner.
            if (Files.deleteIfExists(folder(serverLevel.getServer()).resolve(name))) {
                print("Removed " + name + ".", false);
            }
        } catch (IOException e) {
            print("Could not remove " + name + ".", true);
        }
    }

    // Menu plumbing

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.billboard.script_box");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new ScriptBoxMenu(containerId, inventory, this);
    }

    @Override
    public ScriptBoxMenu.OpenData getScreenOpeningData(ServerPlayer player) {
        // Only the position is sent to the client for opening the screen.
        return new ScriptBoxMenu.OpenData(worldPosition);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // A live runner logs "Stopped." as it ends. Clearing started lets serverTick launch again
        // if this instance ticks later.
        if (runner != null && runner.isAlive()) {
            runner.stop();
        }
        runner = null;
        started = false;
    }

    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // A broken box takes its program and images along.
        if (level instanceof ServerLevel serverLevel && id != null) {
            // For an invalid id, folder gives null and delete does nothing.
            ScriptStorage.delete(ScriptStorage.folder(serverLevel.getServer(), id));
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Missing keys give a null id, a null owner and halted false; a null id gets a fresh one
        // the next time folder() runs.
        id = input.getStringOr("script_id", null);
        owner = input.read("owner", UUIDUtil.CODEC).orElse(null);
        halted = input.getBooleanOr("halted", false);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // id and owner are written only when set, halted always.
        if (id != null) {
            output.putString("script_id", id);
        }
        if (owner != null) {
            output.store("owner", UUIDUtil.CODEC, owner);
        }
        output.putBoolean("halted", halted);
    }
}
