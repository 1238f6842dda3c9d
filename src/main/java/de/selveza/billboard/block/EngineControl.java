package de.selveza.billboard.block;

import de.selveza.billboard.wall.BillboardFont;
import de.selveza.billboard.wall.Picture;
import de.selveza.billboard.wall.Wall;

import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * Script-facing control of a billboard engine on behalf of one caller. Calls that change the engine
 * throw a {@link Failure} while another controller holds its claim.
 */
public final class EngineControl
{
    /** A refused call, carrying the message for the script. */
    public static final class Failure extends Exception
    {
        public Failure(String message)
        {
            super(message);
        }
    }

    private final BillboardEngineBlockEntity engine;
    private final EngineController caller;

    public EngineControl(BillboardEngineBlockEntity engine, EngineController caller)
    {
        this.engine = engine;
        this.caller = caller;
    }

    /**
     * An unclaimed engine (null holder) lets every caller through, including a null caller; only a
     * different holder is refused.
     */
    private void checkClaim() throws Failure
    {
        EngineController holder = engine.controller();
        if (holder != null && !holder.equals(caller))
            throw new Failure("engine is claimed by " + holder.describe());
    }

    // Text / settings

    public String getText()
    {
        return engine.text();
    }

    public void setText(String text) throws Failure
    {
        checkClaim();
        if (text.length() > BillboardEngineBlockEntity.MAX_TEXT_LENGTH)
            throw new Failure("Text is longer than 64 characters");
        // applySettings always takes all three values, so the current speed and size are passed
        // back unchanged.
        engine.applySettings(text, engine.speed(), engine.size());
    }

    public int getSpeed()
    {
        return engine.speed();
    }

    public void setSpeed(int speed) throws Failure
    {
        checkClaim();
        if (speed < BillboardEngineBlockEntity.MIN_SPEED || speed > BillboardEngineBlockEntity.MAX_SPEED)
            throw new Failure("Speed must be 1 to 10");
        engine.applySettings(engine.text(), speed, engine.size());
    }

    public int getSize()
    {
        return engine.size();
    }

    public void setSize(int size) throws Failure
    {
        checkClaim();
        if (size < BillboardFont.MIN_SIZE || size > BillboardFont.MAX_SIZE)
            throw new Failure("Size must be 1 to 9");
        engine.applySettings(engine.text(), engine.speed(), size);
    }

    // Pixel

    /** The current pixel block's item id ({@code "minecraft:stone"}), or null when none is set. */
    public String getPixel()
    {
        ItemStack sample = engine.pixelSample();
        return sample.isEmpty() ? null : BuiltInRegistries.ITEM.getKey(sample.getItem()).toString();
    }

    /** Set the pixel block by item id. Rejects anything that is not a valid pixel block. */
    public void setPixel(String id) throws Failure
    {
        checkClaim();
        Identifier identifier = Identifier.tryParse(id);
        // An id that does not parse and an id that names no registered item both become an empty
        // stack and go through the same validity check and message.
        ItemStack stack = identifier == null ? ItemStack.EMPTY
                        : BuiltInRegistries.ITEM.getOptional(identifier).map(ItemStack::new).orElse(ItemStack.EMPTY);
        if (!BillboardEngineBlockEntity.isValidPixel(stack))
            throw new Failure(id + " is not a full block that can be a pixel");
        engine.setPixelSample(stack);
    }

    // Text display

    public boolean isRunning()
    {
        return engine.isRunning();
    }

    public boolean isShowing()
    {
        return engine.isShowingAnything();
    }

    public Object[] go(Integer column) throws Failure
    {
        checkClaim();
        // A null column calls go(); a given column is passed to goAt as is, without the 1-based
        // shift drawPixels applies.
        return result(column != null ? engine.goAt(column) : engine.go(), "started");
    }

    /**
     * Show a text without scrolling. The length is checked up front; a text the wall already shows
     * still is left as it is, otherwise {@code go} starts it and it is stopped again at once.
     */
    public Object[] show(String text) throws Failure
    {
        checkClaim();
        if (text.length() > BillboardEngineBlockEntity.MAX_TEXT_LENGTH)
            throw new Failure("Text is longer than 64 characters");
        // The text is stored before the check, so it stays set whether it is already shown still
        // or is shown through go.
        engine.applySettings(text, engine.speed(), engine.size());
        if (engine.showsStill(text))
            return new Object[]{true};                           // already on the wall, standing still
        Object[] result = result(engine.go(), "started");
        // The result of this stop is not returned; the script sees only whether go started.
        if (Boolean.TRUE.equals(result[0])) engine.stop();       // painted afresh, stopped at once, no scrolling
        return result;
    }

    public Object[] runOff() throws Failure
    {
        checkClaim();
        return result(engine.runOff(), "running_off");
    }

    public boolean isRunningOff()
    {
        return engine.isRunningOff();
    }

    public Object[] stop() throws Failure
    {
        checkClaim();
        return result(engine.stop(), "stopped");
    }

    public Object[] restore() throws Failure
    {
        checkClaim();
        return result(engine.restore(), "restored");
    }

    // Picture

    public Object[] showPicture(Picture.Source source,
                                Picture.Fit fit,
                                boolean dither,
                                boolean loop) throws Failure
    {
        checkClaim();
        try
        {
            return result(engine.showPicture(source, fit, dither, loop), "picture_shown");
        }
        catch (Picture.PictureException e)
        {
            throw new Failure(e.getMessage());
        }
    }

    /** The {@code fit} option: a script passes "fit", "fill" or "stretch"; absent means {@code fit}. */
    public static Picture.Fit fit(Object value) throws Failure
    {
        if (value == null) return Picture.Fit.FIT;
        try
        {
            // Locale.ROOT keeps the upper-casing independent of the default locale, so "fit"
            // always becomes "FIT". Any casing is accepted, and a non-string value goes through
            // its toString.
            return Picture.Fit.valueOf(value.toString().toUpperCase(Locale.ROOT));
        }
        catch (IllegalArgumentException e)
        {
            throw new Failure("fit must be \"fit\", \"fill\" or \"stretch\"");
        }
    }

    // Live pixels

    /**
     * Paint a rectangle of pixel cells. {@code x} and {@code y} are 1-based. {@code data} holds packed
     * RGB or RGBA bytes; the bytes per pixel (3 or 4) are told apart from the length.
     */
    public Object[] drawPixels(int x, int y, int width, int height, byte[] data) throws Failure
    {
        checkClaim();
        // With both sides at most 4096, cells is at most 16,777,216 and cells * 4 is 67,108,864,
        // so the products below cannot overflow an int.
        if (width < 1 || height < 1 || width > 4096 || height > 4096)
            throw new Failure("Width and height must be 1 to 4096");
        int cells = width * height;
        // A 2 by 3 area has 6 cells and needs 18 bytes (RGB) or 24 bytes (RGBA). Any other length
        // is refused, so the division below yields exactly 3 or 4.
        if (data.length != cells * 3 && data.length != cells * 4)
            throw new Failure("Expected " + (cells * 3) + " bytes (RGB) or " + (cells * 4)
                              + " bytes (RGBA), got " + data.length);
        // The script's 1-based x and y become 0-based engine coordinates: (1, 1) is cell (0, 0).
        return result(engine.drawPixels(x - 1, y - 1, width, height, data, data.length / cells), "drawn");
    }

    /** The size (columns, rows) of the wall this engine forms, or (null, reason). */
    public Object[] getWallSize()
    {
        Wall.Result wall = engine.pictureWall();
        return wall.isOk()
               ? new Object[]{wall.wall().width(), wall.wall().height()}
               : new Object[]{null, reason(wall.error())};
    }

    public boolean isPainting()
    {
        return engine.isPainting();
    }

    public boolean isShowingPicture()
    {
        return engine.isShowingPicture();
    }

    public boolean play() throws Failure
    {
        checkClaim();
        return engine.play();
    }

    // Claim

    /** Claim for this caller; returns (true) on success or (false, holder) otherwise. */
    public Object[] claim() throws Failure
    {
        // A null caller can never claim, and release returns false for it.
        if (caller == null) throw new Failure("this program cannot claim the engine");
        // The holder is read before the claim attempt, so a refusal can name whoever held the
        // engine at that moment.
        EngineController holder = engine.controller();
        if (engine.claim(caller)) return new Object[]{true};
        return new Object[]{false, holder.describe()};
    }

    /** Release (only succeeds for the holder). */
    public boolean release()
    {
        return caller != null && engine.release(caller);
    }

    /** (held boolean, holder description). */
    public Object[] isClaimed()
    {
        EngineController holder = engine.controller();
        return holder == null ? new Object[]{false} : new Object[]{true, holder.describe()};
    }

    // Result shaping

    private static Object[] result(Component message, String success)
    {
        String reason = reason(message);
        // Success only when the stripped key equals the expected word: "message.billboard.started"
        // gives "started". Any other key becomes (false, that word).
        return reason.equals(success) ? new Object[]{true} : new Object[]{false, reason};
    }

    /** Strip the shared "message.billboard." prefix off a status component's translation key. */
    public static String reason(Component message)
    {
        // replace removes every occurrence of the prefix, not only a leading one. A message that
        // is not translatable gives its plain text.
        return message.getContents() instanceof TranslatableContents translatable
               ? translatable.getKey().replace("message.billboard.", "")
               : message.getString();
    }
}
