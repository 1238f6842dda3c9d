package de.selveza.billboard.script;

import de.selveza.billboard.block.BillboardEngineBlockEntity;
import de.selveza.billboard.block.EngineControl;
import de.selveza.billboard.lua.cobalt.Constants;
import de.selveza.billboard.lua.cobalt.LuaError;
import de.selveza.billboard.lua.cobalt.LuaNumber;
import de.selveza.billboard.lua.cobalt.LuaState;
import de.selveza.billboard.lua.cobalt.LuaString;
import de.selveza.billboard.lua.cobalt.LuaTable;
import de.selveza.billboard.lua.cobalt.LuaThread;
import de.selveza.billboard.lua.cobalt.LuaValue;
import de.selveza.billboard.lua.cobalt.ValueFactory;
import de.selveza.billboard.lua.cobalt.Varargs;
import de.selveza.billboard.lua.cobalt.compiler.CompileException;
import de.selveza.billboard.lua.cobalt.compiler.LoadState;
import de.selveza.billboard.lua.cobalt.function.RegisteredFunction;
import de.selveza.billboard.wall.Picture;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerLevel;

/**
 * The sandboxed libraries installed into every script box's globals — a deliberately
 * small, CC-shaped surface:
 *
 * <ul>
 *   <li>{@code print}, {@code sleep} — implemented in Lua on top of the coroutine
 *       primitives, so every {@code sleep} is an ordinary yield.</li>
 *   <li>{@code os} — {@code time} (ingame cycle / utc / local), {@code date},
 *       {@code clock} (seconds since the box started), {@code day}, {@code epoch}.</li>
 *   <li>{@code engine} — the touching engine: {@code getText/setText},
 *       {@code getSpeed/setSpeed}, {@code getSize/setSize}, {@code getPixel/setPixel},
 *       {@code isRunning}, {@code isShowing}, {@code go}, {@code show}, {@code runOff},
 *       {@code isRunningOff}, {@code stop}, {@code restore}, {@code drawPixels},
 *       {@code getWallSize}, {@code isPainting}, {@code isShowingPicture}, {@code play},
 *       {@code claim}, {@code release}, {@code isClaimed}, {@code drawImage}. See
 *       {@link EngineControl} for the semantics.</li>
 *   <li>{@code textutils} — {@code formatTime} (12- or 24-hour clock).</li>
 * </ul>
 *
 * <p>The prelude (first chunk evaluated per run) builds {@code sleep},
 * {@code print}, {@code textutils.formatTime} and {@code engine.drawImage} on top of
 * the injected java bridge; the yield marker {@link ScriptRunner} watches for is the
 * {@code SLEEP} value it receives.</p>
 *
 * <p>{@code engine.drawImage(name, opts)} is the one blocking call in the dialect, and
 * it blocks the way every other call here blocks: by yielding, so the tick budget can
 * run out on it. The prelude splits it in two host calls — {@code startImage}
 * snapshots the file's identity and kicks off an off-server-thread decode, and
 * {@code pollImage} is asked again tick after tick.</p>
 */
final class LuaLibraries {
    /** Prelude chunk, evaluated with args {@code (java, SLEEP)}. */
    private static final String PRELUDE = """
            local java, SLEEP = ...
            local yield, select, tostring, type, concat, error = coroutine.yield, select, tostring, type, table.concat, error

            function sleep(seconds)
            	seconds = seconds or 0
            	if type(seconds) ~= "number" then
            		error("bad argument #1 to 'sleep' (number expected, got " .. type(seconds) .. ")", 2)
            	end
            	yield(SLEEP, seconds)
            end

            function print(...)
            	local parts = {}
            	for i = 1, select("#", ...) do parts[i] = tostring((select(i, ...))) end
            	java.print(concat(parts, " "))
            end

            local startImage, pollImage, pcall, unpack = java.startImage, java.pollImage, pcall, table.unpack
            function engine.drawImage(name, options)
            	local started, job = pcall(startImage, name, options)
            	if not started then error(job, 2) end
            	while true do
            		local result = table.pack(pcall(pollImage, job))
            		if not result[1] then error(result[2], 2) end
            		if result[2] then return unpack(result, 3, result.n) end
            		yield(SLEEP, 0)
            	end
            end

            textutils = {}
            function textutils.formatTime(time, twentyFour)
            	if type(time) ~= "number" then
            		error("bad argument #1 to 'formatTime' (number expected, got " .. type(time) .. ")", 2)
            	end
            	local suffix
            	if not twentyFour then
            		suffix = time >= 12 and "PM" or "AM"
            		if time >= 13 then time = time - 12 end
            	end
            	local hour = math.floor(time)
            	local minute = math.floor((time - hour) * 60)
            	if suffix then
            		return string.format("%d:%02d %s", hour == 0 and 12 or hour, minute, suffix)
            	end
            	return string.format("%d:%02d", hour, minute)
            end
            """;

    private final ScriptBoxBlockEntity box;
    private final LuaState state;
    private final long startTick;
    private ScriptRunner runner;

    /** Background image decodes in flight, or finished and waiting to be polled. */
    private final Map<Integer, ImageJob> imageJobs = new HashMap<>();
    private int nextJob = 1;
    /** Decoded sources keyed by name, validated against the file's mtime and size. */
    private final Map<String, CachedImage> imageCache = new HashMap<>();

    private record ImageJob(String name, CompletableFuture<Picture.Source> source,
                            Picture.Fit fit, boolean dither, boolean loop) {}

    private record CachedImage(long modified, long size, Picture.Source source) {}

    LuaLibraries(ScriptBoxBlockEntity box, LuaState state) {
        this.box = box;
        this.state = state;
        // With no level, the start tick is 0, and gameTime() keeps returning it, so os.clock stays
        // at 0.
        this.startTick = box.getLevel() == null ? 0 : box.getLevel().getGameTime();
    }

    /** Installs the globals and evaluates the prelude. */
    void install(ScriptRunner owner, LuaTable sleepToken) throws LuaError, CompileException {
        // Set first, because control() and close() hand this runner to the engine as the claimant.
        this.runner = owner;
        LuaTable globals = state.globals();
        // This must come before the prelude is loaded, because the prelude assigns
        // engine.drawImage into this table.
        globals.rawset("engine", engineTable());
        globals.rawset("os", osTable());

        LuaTable java = RegisteredFunction.bind(
                RegisteredFunction.of("print", (s, line) -> { box.print(line.checkString(), false); return Constants.NIL; }),
                RegisteredFunction.of("startImage", (s, name, options) -> startImage(name.checkString(), options.optTable(null))),
                RegisteredFunction.ofV("pollImage", (s, args) -> pollImage(args.arg(1).checkInteger())));
        LuaValue prelude = LoadState.load(state,
                new ByteArrayInputStream(PRELUDE.getBytes(StandardCharsets.UTF_8)), "=prelude", globals);
        // The prelude runs to completion here, with (java, sleepToken) as its "...". The java
        // table never enters globals, so scripts reach startImage and pollImage only through the
        // prelude's locals.
        LuaThread.runMain(state, prelude.checkFunction(), ValueFactory.varargsOf(java, sleepToken));
    }

    /** Tears per-run state down: drops the runner's hold on the touching engine and forgets the pending image jobs. */
    void close() {
        BillboardEngineBlockEntity engine = box.touchingEngine();
        // Releases only this runner's claim on the touching engine.
        if (engine != null) engine.release(runner);
        // cancel(false) does not interrupt the worker, so a running decode may still finish. Its
        // result is dropped because the job map is cleared.
        imageJobs.values().forEach(job -> job.source().cancel(false));
        imageJobs.clear();
        imageCache.clear();
    }

    // ---- engine ----

    @FunctionalInterface
    private interface EngineCall {
        Object call(EngineControl control, Varargs args) throws LuaError, EngineControl.Failure;
    }

    private EngineControl control() throws LuaError {
        return control(1);
    }

    /**
     * Resolves the touching engine. Errors are raised at the given level, so they
     * can point at the script's call site rather than at this helper.
     */
    private EngineControl control(int level) throws LuaError {
        BillboardEngineBlockEntity engine = box.touchingEngine();
        if (engine == null) {
            // The error distinguishes no engine from several engines, because any count other than
            // one is refused.
            int count = box.countTouchingEngines();
            throw new LuaError(count == 0
                    ? "no engine touches this Script Box"
                    : "touches " + count + " engines, needs exactly 1", level);
        }
        // A fresh control is built on every call, so a swapped engine is picked up at the next
        // call.
        return new EngineControl(engine, runner);
    }

    private RegisteredFunction engineFunction(String name, EngineCall call) {
        return RegisteredFunction.ofV(name, (s, args) -> {
            try {
                return toLua(call.call(control(), args));
            } catch (EngineControl.Failure e) {
                // Engine failures surface as ordinary Lua errors that the script can catch with
                // pcall.
                throw new LuaError(e.getMessage());
            }
        });
    }

    private LuaTable engineTable() {
        return RegisteredFunction.bind(
                engineFunction("getText", (c, a) -> c.getText()),
                engineFunction("setText", (c, a) -> { c.setText(a.arg(1).checkString()); return null; }),
                engineFunction("getSpeed", (c, a) -> c.getSpeed()),
                engineFunction("setSpeed", (c, a) -> { c.setSpeed(a.arg(1).checkInteger()); return null; }),
                engineFunction("getSize", (c, a) -> c.getSize()),
                engineFunction("setSize", (c, a) -> { c.setSize(a.arg(1).checkInteger()); return null; }),
                engineFunction("getPixel", (c, a) -> c.getPixel()),
                engineFunction("setPixel", (c, a) -> { c.setPixel(a.arg(1).checkString()); return null; }),
                engineFunction("isRunning", (c, a) -> c.isRunning()),
                engineFunction("isShowing", (c, a) -> c.isShowing()),
                engineFunction("go", (c, a) -> c.go(a.arg(1).isNil() ? null : a.arg(1).checkInteger())),
                engineFunction("show", (c, a) -> c.show(a.arg(1).checkString())),
                engineFunction("runOff", (c, a) -> c.runOff()),
                engineFunction("isRunningOff", (c, a) -> c.isRunningOff()),
                engineFunction("stop", (c, a) -> c.stop()),
                engineFunction("restore", (c, a) -> c.restore()),
                // The pixels are a string of raw RGB or RGBA bytes; slot 5 is read
                // as a byte string and length() here is the byte length.
                engineFunction("drawPixels", (c, a) -> {
                    LuaString data = a.arg(5).checkLuaString();
                    byte[] bytes = new byte[data.length()];
                    data.copyTo(bytes, 0);
                    return c.drawPixels(a.arg(1).checkInteger(), a.arg(2).checkInteger(),
                            a.arg(3).checkInteger(), a.arg(4).checkInteger(), bytes);
                }),
                engineFunction("getWallSize", (c, a) -> c.getWallSize()),
                engineFunction("isPainting", (c, a) -> c.isPainting()),
                engineFunction("isShowingPicture", (c, a) -> c.isShowingPicture()),
                engineFunction("play", (c, a) -> c.play()),
                // Claiming.
                engineFunction("claim", (c, a) -> c.claim()),
                engineFunction("release", (c, a) -> c.release()),
                engineFunction("isClaimed", (c, a) -> c.isClaimed()));
    }

    // ---- engine.drawImage ----

    /**
     * Validates the options, snapshots the file's identity, and kicks off the decode
     * (or reuses a cached one). A bad fit word, a name with no file behind it and an
     * unreadable file are raised on the script right here. Returns the job id.
     */
    private LuaValue startImage(String name, LuaTable options) throws LuaError {
        Picture.Fit fit;
        try {
            // When there is no "fit" key, null is passed and EngineControl.fit chooses the
            // default.
            fit = EngineControl.fit(options != null && !options.rawget("fit").isNil()
                    ? options.rawget("fit").checkString() : null);
        } catch (EngineControl.Failure e) {
            throw new LuaError(e.getMessage(), 0);
        }
        // Lua truthiness applies: any value except nil and false enables dithering.
        boolean dither = options != null && options.rawget("dither").toBoolean();
        // loop defaults to true unless the options say otherwise.
        boolean loop = options == null || options.rawget("loop").isNil() || options.rawget("loop").toBoolean();
        Path file = box.imageFile(name);
        if (file == null) throw new LuaError("no image called " + name + " in this Script Box", 0);

        CompletableFuture<Picture.Source> source;
        try {
            long modified = Files.getLastModifiedTime(file).toMillis();
            long size = Files.size(file);
            CachedImage cached = imageCache.get(name);
            // The mtime and size are read before the decode starts. If the file changes during the
            // decode, the entry is cached under the old identity, so the next call sees a mismatch
            // and decodes again.
            if (cached != null && cached.modified() == modified && cached.size() == size) {
                source = CompletableFuture.completedFuture(cached.source());
            } else {
                source = CompletableFuture.supplyAsync(() -> {
                    try {
                        return Picture.decode(Files.readAllBytes(file));
                    } catch (IOException e) {
                        // Both failures become unchecked exceptions carrying a readable message.
                        // pollImage unwraps the join's wrapper to get at this message.
                        throw new IllegalStateException("could not read " + name);
                    } catch (Picture.PictureException e) {
                        throw new IllegalStateException(name + ": " + e.getMessage());
                    }
                }, ScriptThreads.IMAGES);
                // Cache on the server thread: only it may touch the map. The entry is
                // keyed by the identity snapshotted before the decode started.
                source.thenAccept(decoded -> box.onServerThread(() ->
                        imageCache.put(name, new CachedImage(modified, size, decoded))));
            }
        } catch (IOException e) {
            throw new LuaError("could not read " + name, 0);
        }

        int id = nextJob++;
        imageJobs.put(id, new ImageJob(name, source, fit, dither, loop));
        return ValueFactory.valueOf(id);
    }

    /**
     * Asks whether a started decode has landed, and if so shows it. The first
     * result is the completion flag; when true, the engine's results follow it.
     */
    private Varargs pollImage(int id) throws LuaError {
        ImageJob job = imageJobs.get(id);
        // A second poll of an id that already returned its result also ends up here.
        if (job == null) throw new LuaError("unknown image job");
        // An unfinished decode keeps its job. The prelude yields for a tick and polls the same id
        // again.
        if (!job.source().isDone()) return Constants.FALSE;
        // The job is removed before join and show, so a job whose decode or show fails is not left
        // in the map.
        imageJobs.remove(id);

        Picture.Source source;
        try {
            source = job.source().join();
        } catch (RuntimeException e) {
            // A decode failure is a caught error, like every other bad input. The
            // worker's own message rides along (the join wraps it), so a corrupt
            // file names itself.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            // Level 0 keeps the message free of position info, because the prelude re-raises it
            // with error(msg, 2) and that adds the script's call site. A cancelled future's
            // exception has no cause, so e itself supplies the message.
            throw new LuaError(cause.getMessage(), 0);
        }
        try {
            // The engine is resolved at poll time, not at start, so the engine touching the box at
            // completion is the one that shows the picture.
            return ValueFactory.varargsOf(Constants.TRUE, toLua(control(0).showPicture(source, job.fit(), job.dither(), job.loop())));
        } catch (EngineControl.Failure e) {
            throw new LuaError(e.getMessage(), 0);
        }
    }

    // ---- os ----

    private LuaTable osTable() {
        return RegisteredFunction.bind(
                RegisteredFunction.ofV("time", (s, args) -> time(args.arg(1))),
                RegisteredFunction.ofV("date", (s, args) -> date(args.arg(1).optString("%c"), args.arg(2))),
                RegisteredFunction.of("clock", s -> ValueFactory.valueOf((gameTime() - startTick) / 20.0)),
                RegisteredFunction.of("day", (s, kind) -> ValueFactory.valueOf(day(kind.optString("ingame")))),
                RegisteredFunction.of("epoch", (s, kind) -> ValueFactory.valueOf(epoch(kind.optString("ingame")))));
    }

    /** Game ticks of the box's level, or the start tick when there is no level. */
    private long gameTime() {
        return box.getLevel() == null ? startTick : box.getLevel().getGameTime();
    }

    private long dayTime() {
        // Without a ServerLevel, the ingame clocks all read as day time 0, which is 6:00.
        return box.getLevel() instanceof ServerLevel level ? ScriptBoxBlockEntity.dayTime(level) : 0;
    }

    /**
     * {@code os.time}: with a table argument, the seconds since the epoch that field
     * set denotes; with no argument (or {@code "ingame"}/{@code "utc"}/{@code "local"}),
     * the one clock that argument names.
     */
    private Varargs time(LuaValue arg) throws LuaError {
        if (arg instanceof LuaTable) {
            LuaTable table = arg.checkTable();
            // year, month and day are required. hour defaults to 12, and min and sec default to 0.
            // An out-of-range day spills over, so day 32 of January becomes February 1.
            LocalDateTime local = LocalDateTime.of(
                    field(table, "year", null), field(table, "month", null), 1,
                    field(table, "hour", 12), field(table, "min", 0), field(table, "sec", 0));
            // Day-of-month overflows into the next month, the way Lua's mktime does.
            local = local.plusDays(field(table, "day", null) - 1L);
            return ValueFactory.valueOf(local.atZone(ZoneId.systemDefault()).toEpochSecond());
        }
        // The kind is case-insensitive and defaults to "ingame". Any other word raises an error.
        String kind = arg.optString("ingame").toLowerCase(Locale.ROOT);
        return switch (kind) {
            // Day time 0 is 6:00, so +6000 maps the cycle onto hours since midnight.
            case "ingame" -> ValueFactory.valueOf(((dayTime() + 6000) % 24000) / 1000.0);
            case "utc" -> ValueFactory.valueOf(Instant.now().getEpochSecond());
            // This is the UTC epoch shifted by the current zone offset. It is wall-clock seconds,
            // not a true instant, and dividing it by 86400 counts local days.
            case "local" -> ValueFactory.valueOf(Instant.now().getEpochSecond()
                    + ZoneId.systemDefault().getRules().getOffset(Instant.now()).getTotalSeconds());
            default -> throw new LuaError("Unsupported operation");
        };
    }

    private static int field(LuaTable table, String key, Integer fallback) throws LuaError {
        LuaValue value = table.rawget(key);
        if (value.isNil()) {
            if (fallback == null) throw new LuaError("field '" + key + "' missing in date table");
            return fallback;
        }
        return value.checkInteger();
    }

    private int day(String kind) throws LuaError {
        return switch (kind.toLowerCase(Locale.ROOT)) {
            // Shifting by 6000 makes the ingame day roll over at midnight, not at day time 0, and
            // the count starts at 1. Day time 17999 gives day 1, and 18000 (midnight) gives 24000
            // / 24000 + 1 = 2.
            case "ingame" -> (int) ((dayTime() + 6000) / 24000) + 1;
            case "utc" -> (int) (Instant.now().getEpochSecond() / 86400);
            case "local" -> (int) ((Instant.now().getEpochSecond()
                    + ZoneId.systemDefault().getRules().getOffset(Instant.now()).getTotalSeconds()) / 86400);
            default -> throw new LuaError("Unsupported operation");
        };
    }

    private long epoch(String kind) throws LuaError {
        return switch (kind.toLowerCase(Locale.ROOT)) {
            // The ingame epoch is in milliseconds, like the other two kinds: one hour is 1000
            // ticks, so one tick is 3600 ms. Day time 0 (6:00) gives 6000 * 3600 = 21,600,000 ms,
            // which is six hours.
            case "ingame" -> (dayTime() + 6000) * 3600;
            case "utc" -> System.currentTimeMillis();
            case "local" -> System.currentTimeMillis()
                    + ZoneId.systemDefault().getRules().getOffset(Instant.now()).getTotalSeconds() * 1000L;
            default -> throw new LuaError("Unsupported operation");
        };
    }

    /** {@code os.date}: strftime conversions, {@code !} prefix for UTC, {@code *t} for a table. */
    private static Varargs date(String format, LuaValue timeArg) throws LuaError {
        // With no time argument, the current instant is used. Otherwise the argument must be an
        // integer count of epoch seconds.
        long seconds = timeArg.isNil() ? Instant.now().getEpochSecond() : timeArg.checkLong();
        ZoneId zone = ZoneId.systemDefault();
        if (format.startsWith("!")) {
            zone = ZoneOffset.UTC;
            format = format.substring(1);
        }
        ZonedDateTime t = Instant.ofEpochSecond(seconds).atZone(zone);
        // Combined with the '!' strip above, "!*t" gives a UTC table.
        if (format.startsWith("*t")) {
            LuaTable table = new LuaTable();
            table.rawset("year", ValueFactory.valueOf(t.getYear()));
            table.rawset("month", ValueFactory.valueOf(t.getMonthValue()));
            table.rawset("day", ValueFactory.valueOf(t.getDayOfMonth()));
            table.rawset("hour", ValueFactory.valueOf(t.getHour()));
            table.rawset("min", ValueFactory.valueOf(t.getMinute()));
            table.rawset("sec", ValueFactory.valueOf(t.getSecond()));
            // DayOfWeek runs from Monday = 1 to Sunday = 7, so % 7 + 1 maps Sunday 7 to 1, Monday
            // 1 to 2, and Saturday 6 to 7.
            table.rawset("wday", ValueFactory.valueOf(t.getDayOfWeek().getValue() % 7 + 1)); // 1 = Sunday
            table.rawset("yday", ValueFactory.valueOf(t.getDayOfYear()));
            table.rawset("isdst", ValueFactory.valueOf(zone.getRules().isDaylightSavings(t.toInstant())));
            return table;
        }

        StringBuilder out = new StringBuilder();
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            // A lone '%' at the very end is copied literally instead of raising an error.
            if (c != '%' || i + 1 >= format.length()) {
                out.append(c);
                continue;
            }
            char code = format.charAt(++i);
            switch (code) {
                case 'a' -> out.append(t.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ENGLISH));
                case 'A' -> out.append(t.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH));
                case 'b', 'h' -> out.append(t.getMonth().getDisplayName(TextStyle.SHORT, Locale.ENGLISH));
                case 'B' -> out.append(t.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH));
                // Epoch 0 in UTC renders as "Thu Jan  1 00:00:00 1970", with the day padded to
                // width 2.
                case 'c' -> out.append(String.format(Locale.ROOT, "%s %s %2d %02d:%02d:%02d %d",
                        t.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ENGLISH),
                        t.getMonth().getDisplayName(TextStyle.SHORT, Locale.ENGLISH),
                        t.getDayOfMonth(), t.getHour(), t.getMinute(), t.getSecond(), t.getYear()));
                case 'd' -> out.append(String.format(Locale.ROOT, "%02d", t.getDayOfMonth()));
                case 'e' -> out.append(String.format(Locale.ROOT, "%2d", t.getDayOfMonth()));
                case 'D', 'x' -> out.append(String.format(Locale.ROOT, "%02d/%02d/%02d",
                        t.getMonthValue(), t.getDayOfMonth(), t.getYear() % 100));
                case 'F' -> out.append(String.format(Locale.ROOT, "%d-%02d-%02d",
                        t.getYear(), t.getMonthValue(), t.getDayOfMonth()));
                case 'H' -> out.append(String.format(Locale.ROOT, "%02d", t.getHour()));
                // Maps 0 to 12, 12 to 12, 13 to 1 and 23 to 11.
                case 'I' -> out.append(String.format(Locale.ROOT, "%02d", (t.getHour() + 11) % 12 + 1));
                case 'j' -> out.append(String.format(Locale.ROOT, "%03d", t.getDayOfYear()));
                case 'm' -> out.append(String.format(Locale.ROOT, "%02d", t.getMonthValue()));
                case 'M' -> out.append(String.format(Locale.ROOT, "%02d", t.getMinute()));
                case 'n' -> out.append('\n');
                case 'p' -> out.append(t.getHour() < 12 ? "AM" : "PM");
                case 'R' -> out.append(String.format(Locale.ROOT, "%02d:%02d", t.getHour(), t.getMinute()));
                case 'S' -> out.append(String.format(Locale.ROOT, "%02d", t.getSecond()));
                case 't' -> out.append('\t');
                case 'T', 'X' -> out.append(String.format(Locale.ROOT, "%02d:%02d:%02d", t.getHour(), t.getMinute(), t.getSecond()));
                case 'u' -> out.append(t.getDayOfWeek().getValue());
                // Sunday 7 % 7 gives 0, so %w counts 0 to 6 from Sunday, while %u keeps 1 to 7
                // from Monday.
                case 'w' -> out.append(t.getDayOfWeek().getValue() % 7);
                case 'y' -> out.append(String.format(Locale.ROOT, "%02d", t.getYear() % 100));
                case 'Y' -> out.append(t.getYear());
                case 'Z' -> out.append(zone.getDisplayName(TextStyle.SHORT, Locale.ENGLISH));
                case 'z' -> {
                    int offset = t.getOffset().getTotalSeconds() / 60;
                    out.append(String.format(Locale.ROOT, "%c%02d%02d",
                            offset < 0 ? '-' : '+', Math.abs(offset) / 60, Math.abs(offset) % 60));
                }
                case '%' -> out.append('%');
                default -> throw new LuaError("bad argument #1 to 'date' (invalid conversion specifier '%" + code + "')");
            }
        }
        return ValueFactory.valueOf(out.toString());
    }

    // ---- Java -> Lua values ----

    private static Varargs toLua(Object value) {
        // An array expands into several return values. A null element becomes nil in its slot,
        // while a bare null becomes zero values.
        if (value instanceof Object[] values) {
            List<LuaValue> list = new ArrayList<>(values.length);
            for (Object v : values) list.add(single(v));
            return ValueFactory.varargsOf(list.toArray(LuaValue[]::new));
        }
        return value == null ? Constants.NONE : single(value);
    }

    private static LuaValue single(Object value) {
        return switch (value) {
            case null -> Constants.NIL;
            case Boolean b -> ValueFactory.valueOf(b);
            // Integers stay integral on the Lua side, instead of becoming floats like the other
            // Numbers.
            case Integer i -> ValueFactory.valueOf(i);
            // Any other Number goes through double, so a Long is exact only up to 2^53.
            case Number n -> ValueFactory.valueOf(n.doubleValue());
            default -> ValueFactory.valueOf(value.toString());
        };
    }
}
