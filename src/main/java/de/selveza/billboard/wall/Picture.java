package de.selveza.billboard.wall;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.Node;

/**
 * One picture, already matched against a {@link BlockColors.Palette}: a colour index
 * per pixel per frame.
 */
public final class Picture {

    /** A cell with no block of its own. */
    public static final short KEEP = -1;

    /**
     * Largest accepted width or height of a source image or GIF screen, enforced by checkSize().
     */
    public static final int MAX_SIDE = 4096;

    /** A sanity cap on the size of an image file. */
    public static final int MAX_BYTES = 16 * 1024 * 1024;

    /**
     * The whole animation is held at once, so the source is limited by
     * {@code width x height x frames}, not by frame size alone.
     */
    public static final long MAX_SOURCE_PIXELS = 64L * 1024 * 1024;

    /** The same budget measured against the wall instead. */
    public static final long MAX_WALL_PIXELS = 16L * 1024 * 1024;

    /** How a picture is fitted to the wall it is imported onto. */
    public enum Fit {
        /** Whole image visible; the leftover wall is left as KEEP. */
        FIT,
        /** Whole wall covered; the overhanging part is cropped. */
        FILL,
        /** Whole image spread over the wall; proportions may change. */
        STRETCH
    }

    /**
     * A decoded picture before palette matching: the ARGB frame sequence every image
     * format reduces to.
     */
    public record Source(int width, int height, List<int[]> frames, int[] delays) {
    }

    private final int width;
    private final int height;
    private final BlockColors.Palette palette;
    private final List<short[]> frames;
    private final int[] delays;

    public Picture(int width, int height, BlockColors.Palette palette, List<short[]> frames, int[] delays) {
        this.width = width;
        this.height = height;
        this.palette = palette;
        this.frames = frames;
        this.delays = delays;
    }

    /** A picture with every pixel at KEEP. */
    public static Picture blank(int width, int height, BlockColors.Palette palette) {
        short[] frame = new short[width * height];
        Arrays.fill(frame, KEEP);
        // One frame with a delay of 1 tick.
        return new Picture(width, height, palette, List.of(frame), new int[]{1});
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public BlockColors.Palette palette() {
        return palette;
    }

    public int frameCount() {
        return frames.size();
    }

    public short[] frame(int index) {
        return frames.get(index);
    }

    public int delay(int index) {
        return delays[index];
    }

    /**
     * Decodes an image file. GIF is the only format read as many frames; everything
     * else is read as a single image.
     *
     * @throws PictureException if the player should be told about the failure
     */
    public static Source decode(byte[] data) throws PictureException {
        // Checked before any decoding starts.
        if (data.length > MAX_BYTES) {
            throw new PictureException("The image file is larger than 16 MB");
        }
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) {
                throw new PictureException("Not an image file (PNG, JPEG, GIF or BMP expected)");
            }
            // Only the first reader that claims the data is tried.
            ImageReader reader = readers.next();
            try {
                // Not seek-forward-only, so frame 0's size can be queried before it is read, and
                // GIF frames can be read by index.
                reader.setInput(in, false);
                return reader.getFormatName().equalsIgnoreCase("gif")
                        ? decodeGif(reader)
                        : decodeStill(reader);
            } finally {
                reader.dispose();
            }
        } catch (IOException | RuntimeException e) {
            // Every read or runtime error becomes a PictureException carrying the decoder's
            // message.
            throw new PictureException("The image could not be read: " + e.getMessage());
        }
    }

    private static Source decodeStill(ImageReader reader) throws IOException, PictureException {
        // Checked from the header before the pixels are allocated.
        checkSize(reader.getWidth(0), reader.getHeight(0));
        BufferedImage image = reader.read(0);
        int w = image.getWidth(), h = image.getHeight();
        return new Source(w, h, List.of(image.getRGB(0, 0, w, h, null, 0, w)), new int[]{1});
    }

    /**
     * Composites the GIF's frames onto the logical screen, the way image viewers show
     * it: each frame is drawn where its offset says, over whatever the "disposal" of
     * the frame before it left behind.
     */
    private static Source decodeGif(ImageReader reader) throws IOException, PictureException {
        // Passing true makes the reader scan the whole stream to count the frames.
        int count = reader.getNumImages(true);
        int screenWidth = reader.getWidth(0), screenHeight = reader.getHeight(0);
        IIOMetadata streamData = reader.getStreamMetadata();
        if (streamData != null) {
            Node screen = child((IIOMetadataNode) streamData.getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
            if (screen != null) {
                // The canvas is the larger of the first frame's size and the declared screen. A
                // missing or non-numeric attribute keeps the current value.
                screenWidth = Math.max(screenWidth, number(screen, "logicalScreenWidth", screenWidth));
                screenHeight = Math.max(screenHeight, number(screen, "logicalScreenHeight", screenHeight));
            }
        }
        checkSize(screenWidth, screenHeight);
        // Every frame is kept as a full canvas, so memory grows with screen size x frames.
        if ((long) screenWidth * screenHeight * count > MAX_SOURCE_PIXELS) {
            throw new PictureException("The animation has too many frames for its size ("
                    + count + " frames of " + screenWidth + " x " + screenHeight + ")");
        }
        List<int[]> frames = new ArrayList<>();
        int[] delays = new int[count];
        int[] canvas = new int[screenWidth * screenHeight];
        for (int i = 0; i < count; i++) {
            IIOMetadataNode tree = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
            Node descriptor = child(tree, "ImageDescriptor");
            Node control = child(tree, "GraphicControlExtension");
            int left = descriptor == null ? 0 : number(descriptor, "imageLeftPosition", 0);
            int top = descriptor == null ? 0 : number(descriptor, "imageTopPosition", 0);
            String disposal = control == null ? "none" : attribute(control, "disposalMethod", "none");
            int hundredths = control == null ? 10 : number(control, "delayTime", 10);
            // GIF delays are in hundredths of a second and a tick is 5 of them. Examples: 10 gives
            // 2, 7 gives round(1.4) = 1, and 0 or 1 are read as 10. The result is at least 1.
            delays[i] = Math.max(1, Math.round((hundredths <= 1 ? 10 : hundredths) / 5f));

            // Each frame is held to the size limit before it is decoded, not only the first.
            checkSize(reader.getWidth(i), reader.getHeight(i));
            BufferedImage image = reader.read(i);
            int w = image.getWidth(), h = image.getHeight();
            int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);

            // The snapshot is taken before drawing, so "restore to previous" returns the canvas to
            // its state before this frame.
            int[] before = disposal.equals("restoreToPrevious") ? canvas.clone() : null;
            for (int y = 0; y < h; y++) {
                int cy = top + y;
                if (cy < 0 || cy >= screenHeight) {
                    continue;
                }
                for (int x = 0; x < w; x++) {
                    int cx = left + x;
                    int argb = pixels[y * w + x];
                    // Only fully transparent pixels are skipped; partly transparent ones overwrite
                    // the canvas.
                    if (cx < 0 || cx >= screenWidth || (argb >>> 24) == 0) {
                        continue; // GIF transparency: leave what is underneath.
                    }
                    canvas[cy * screenWidth + cx] = argb;
                }
            }
            // Cloned because later frames keep drawing into the same canvas.
            frames.add(canvas.clone());

            if (before != null) {
                canvas = before;
            } else if (disposal.equals("restoreToBackgroundColor")) {
                // Clears this frame's rectangle, clipped to the screen, to 0 (fully transparent)
                // rather than to a background colour.
                for (int y = Math.max(0, top); y < Math.min(screenHeight, top + h); y++) {
                    Arrays.fill(canvas, y * screenWidth + Math.clamp(left, 0, screenWidth),
                            y * screenWidth + Math.min(screenWidth, left + w), 0);
                }
            }
        }
        return new Source(screenWidth, screenHeight, frames, delays);
    }

    private static void checkSize(int width, int height) throws PictureException {
        // Also rejects zero or negative sizes.
        if (width < 1 || height < 1 || width > MAX_SIDE || height > MAX_SIDE) {
            throw new PictureException("The image is " + width + " x " + height
                    + "; at most " + MAX_SIDE + " x " + MAX_SIDE + " is accepted");
        }
    }

    private static Node child(Node node, String name) {
        for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeName().equals(name)) {
                return c;
            }
        }
        return null;
    }

    private static String attribute(Node node, String name, String fallback) {
        Node attribute = node.getAttributes().getNamedItem(name);
        return attribute == null ? fallback : attribute.getNodeValue();
    }

    /**
     * A value that is not a number gives the fallback.
     */
    private static int number(Node node, String name, int fallback) {
        try {
            return Integer.parseInt(attribute(node, name, String.valueOf(fallback)));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Scales the source onto the wall and matches every pixel to a block.
     *
     * @throws PictureException if the scaled animation does not fit the budget
     */
    public static Picture render(Source source, int width, int height, Fit fit, boolean dither,
            BlockColors.Palette palette) throws PictureException {
        // Checked before anything is allocated.
        if ((long) width * height * source.frames().size() > MAX_WALL_PIXELS) {
            throw new PictureException("Too many frames for this wall: " + source.frames().size()
                    + " frames of " + width + " x " + height + " is more than " + MAX_WALL_PIXELS + " pixels");
        }
        // Example: a 200 x 100 source on a 100 x 100 wall gives scaleX 0.5 and scaleY 1.
        double scaleX = width / (double) source.width();
        double scaleY = height / (double) source.height();
        if (fit == Fit.FIT) {
            // FIT uses 0.5, so the image becomes 100 x 50 with top = 25. FILL uses 1, so it
            // becomes 200 x 100 with left = -50.
            scaleX = scaleY = Math.min(scaleX, scaleY);
        } else if (fit == Fit.FILL) {
            scaleX = scaleY = Math.max(scaleX, scaleY);
        }
        // Centres the scaled image on the wall.
        double left = (width - source.width() * scaleX) / 2;
        double top = (height - source.height() * scaleY) / 2;

        List<short[]> frames = new ArrayList<>();
        for (int[] argb : source.frames()) {
            int[] scaled = scale(argb, source.width(), source.height(), width, height, left, top, scaleX, scaleY);
            frames.add(match(scaled, width, height, dither, palette));
        }
        // The delays are copied so the picture does not share its array with the source.
        return new Picture(width, height, palette, frames, source.delays().clone());
    }

    /** Box filter: every destination pixel averages all source pixels it covers. */
    private static int[] scale(int[] src, int sw, int sh, int width, int height,
            double left, double top, double scaleX, double scaleY) {
        int[] out = new int[width * height];
        for (int y = 0; y < height; y++) {
            // [v0, v1) is the span of source rows this wall row covers. Rows outside the image
            // stay 0 (transparent), which match() turns into KEEP.
            double v0 = (y - top) / scaleY, v1 = (y + 1 - top) / scaleY;
            if (v1 <= 0 || v0 >= sh) {
                continue;
            }
            int y0 = Math.clamp((long) Math.floor(v0), 0, sh - 1);
            // At least one source row is always sampled, including when the image is enlarged.
            int y1 = Math.clamp((long) Math.ceil(v1), y0 + 1, sh);
            for (int x = 0; x < width; x++) {
                double u0 = (x - left) / scaleX, u1 = (x + 1 - left) / scaleX;
                if (u1 <= 0 || u0 >= sw) {
                    continue;
                }
                int x0 = Math.clamp((long) Math.floor(u0), 0, sw - 1);
                int x1 = Math.clamp((long) Math.ceil(u1), x0 + 1, sw);

                // Alpha-weighted, so transparent texels do not bleed their colour in.
                long a = 0, r = 0, g = 0, b = 0;
                for (int sy = y0; sy < y1; sy++) {
                    for (int sx = x0; sx < x1; sx++) {
                        int p = src[sy * sw + sx];
                        int alpha = p >>> 24;
                        a += alpha;
                        r += ((p >> 16) & 0xFF) * (long) alpha;
                        g += ((p >> 8) & 0xFF) * (long) alpha;
                        b += (p & 0xFF) * (long) alpha;
                    }
                }
                // Alpha is averaged over all n texels, colour only over the alpha weight. One
                // opaque red and one transparent texel give alpha 127 and red 255, and match()
                // turns that into KEEP.
                int n = (y1 - y0) * (x1 - x0);
                out[y * width + x] = a == 0 ? 0
                        : (int) (a / n) << 24 | (int) (r / a) << 16 | (int) (g / a) << 8 | (int) (b / a);
            }
        }
        return out;
    }

    private static short[] match(int[] argb, int width, int height, boolean dither, BlockColors.Palette palette) {
        short[] out = new short[width * height];
        // Two rows of error (current and next), each width+2 cells with a one-cell margin at each
        // end, and 3 floats per cell.
        float[] error = dither ? new float[(width + 2) * 2 * 3] : null;
        for (int y = 0; y < height; y++) {
            if (dither) {
                // The next row becomes the current one, and the next row is cleared.
                System.arraycopy(error, (width + 2) * 3, error, 0, (width + 2) * 3);
                Arrays.fill(error, (width + 2) * 3, error.length, 0f);
            }
            for (int x = 0; x < width; x++) {
                int p = argb[y * width + x];
                // Alpha under 128 becomes KEEP and passes no error on.
                if ((p >>> 24) < 128) {
                    out[y * width + x] = KEEP;
                    continue;
                }
                int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
                if (dither) {
                    // Shifted by one cell for the left margin.
                    int e = (x + 1) * 3;
                    r = Math.clamp(Math.round(r + error[e]), 0, 255);
                    g = Math.clamp(Math.round(g + error[e + 1]), 0, 255);
                    b = Math.clamp(Math.round(b + error[e + 2]), 0, 255);
                }
                int index = palette.nearest(r, g, b);
                out[y * width + x] = (short) index;
                // nearest() returns -1 (equal to KEEP) for an empty palette; no error is spread
                // then.
                if (dither && index >= 0) {
                    int c = palette.rgb(index);
                    // The error is the clamped, adjusted colour minus the chosen block's colour.
                    spread(error, width, x, r - ((c >> 16) & 0xFF), g - ((c >> 8) & 0xFF), b - (c & 0xFF));
                }
            }
        }
        return out;
    }

    /** Floyd-Steinberg: pass on what this block missed by to the neighbours not yet matched. */
    private static void spread(float[] error, int width, int x, int dr, int dg, int db) {
        int row = (width + 2) * 3;
        // The +1 offset is the left margin, so x=-1 needs no bounds check.
        add(error, (x + 2) * 3, dr, dg, db, 7 / 16f);
        add(error, row + x * 3, dr, dg, db, 3 / 16f);
        add(error, row + (x + 1) * 3, dr, dg, db, 5 / 16f);
        add(error, row + (x + 2) * 3, dr, dg, db, 1 / 16f);
    }

    private static void add(float[] error, int at, int dr, int dg, int db, float share) {
        error[at] += dr * share;
        error[at + 1] += dg * share;
        error[at + 2] += db * share;
    }

    /** Draws one tile of RGB or RGBA pixels into the first frame. */
    public void blit(int x, int y, int w, int h, byte[] data, int bytesPerPixel) {
        short[] frame = frames.getFirst();
        for (int row = 0; row < h; row++) {
            int wy = y + row;
            if (wy < 0 || wy >= height) {
                continue;
            }
            for (int column = 0; column < w; column++) {
                int wx = x + column;
                if (wx < 0 || wx >= width) {
                    continue;
                }
                int at = (row * w + column) * bytesPerPixel;
                boolean opaque = bytesPerPixel < 4 || (data[at + 3] & 0xFF) >= 128;
                frame[wy * width + wx] = opaque
                        ? (short) palette.nearest(data[at] & 0xFF, data[at + 1] & 0xFF, data[at + 2] & 0xFF)
                        : KEEP;
            }
        }
    }

    /** A picture that could not be built, with a sentence fit to show the player. */
    public static final class PictureException extends Exception {
        public PictureException(String message) {
            super(message);
        }
    }
}
