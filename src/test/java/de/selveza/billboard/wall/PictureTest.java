/*
 * Drives the wall engine with pictures, from Lua programs in a Script Box and from direct
 * showPicture calls, and checks the wool and stone blocks left on the wall. Two helpers build
 * encoded test images in memory with ImageIO: image makes one frame in any format, and gif makes
 * animated frames with a set delay. Each test sets the world field to its own Wall20 or Box, and
 * stop shuts that server down after the test, so a test must assign world before anything else can
 * fail. Block checks go through at, which maps a wall column and row to the block there.
 */
package de.selveza.billboard.wall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selveza.billboard.Host;
import de.selveza.billboard.block.Wall20;
import de.selveza.billboard.script.Box;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.IntBinaryOperator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Pictures from images and pixels, fitted, matched to the palette and painted over the ticks. */
class PictureTest {
    /**
     * Opaque ARGB colours; the assertions below expect them to map to RED_WOOL, WHITE_WOOL and
     * BLACK_WOOL in the palette.
     */
    private static final int RED = 0xFFA12722;
    private static final int WHITE = 0xFFE9ECEC;
    private static final int BLACK = 0xFF141519;

    /**
     * Set by each test; a Box is assigned here too, so its server is the one stopped afterwards.
     */
    private Wall20 world;

    @AfterEach
    void stop() {
        // Only one test passes settings to Host.configure; the bare call here runs after every
        // test, once the server has stopped.
        world.host.server.stop();
        Host.configure();
    }

    /**
     * Encodes a width x height image whose pixel at (x, y) is argb(x, y). Only PNG gets an alpha
     * channel, which the transparent row of the first test needs; the other formats are written
     * opaque, so alpha bits in argb are dropped for them.
     */
    static byte[] image(String format, int width, int height, IntBinaryOperator argb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, format.equals("png") ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) image.setRGB(x, y, argb.applyAsInt(x, y));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    /** An animated GIF of 4 x 2 frames in the colours, each shown for the delay in hundredths of a second. */
    static byte[] gif(int delay, int... colours) throws IOException {
        // Takes the first GIF writer ImageIO offers; writing a sequence gives one GIF with a frame
        // per colour.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(stream);
            writer.prepareWriteSequence(null);
            for (int colour : colours) {
                BufferedImage image = new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB);
                // Fills all 8 pixels in one call; the scan size of 4 is the row width, so the
                // array is read as two rows of four.
                image.setRGB(0, 0, 4, 2, new int[] {colour, colour, colour, colour, colour, colour, colour, colour}, 0, 4);
                // The default metadata is read as a node tree in the writer's native format, the
                // delay is set on its GraphicControlExtension node, and setFromTree writes it back
                // before the frame goes out with it. With delay 10 a frame lasts a tenth of a
                // second, which the animation test sees as two ticks.
                IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), null);
                String format = metadata.getNativeMetadataFormatName();
                IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(format);
                IIOMetadataNode control = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
                control.setAttribute("delayTime", String.valueOf(delay));
                metadata.setFromTree(format, root);
                writer.writeToSequence(new IIOImage(image, null, metadata), null);
            }
            writer.endWriteSequence();
        }
        return out.toByteArray();
    }

    /**
     * Row 0 is the image's top row, as the transparent-row check in the first test shows.
     */
    private Block at(int column, int row) {
        return world.host.level.getBlockState(world.wall.pixel(column, row)).getBlock();
    }

    /**
     * Shows without dither and ticks once, which in these tests is enough for the small wall to be
     * painted before the checks.
     */
    private void show(Picture.Source source, Picture.Fit fit, boolean loop) throws Picture.PictureException {
        world.engine.showPicture(source, fit, false, loop);
        world.host.tick(1);
    }

    @Test
    void aProgramDrawsAnImageInPaletteBlocksAndRestoresTheWall() throws IOException {
        Box box = new Box();
        world = box;
        // Left half red, right half white, the top row transparent.
        box.upload(box.host.player, "pic.png", image("png", 20, 9, (x, y) -> y == 0 ? 0 : x < 10 ? RED : WHITE));
        // Waits up to 200 ticks for the upload's confirmation before the program refers to
        // pic.png.
        assertTrue(box.tickUntil("Got pic.png (1 KB).", 200));
        // The program sleeps a tenth of a second before the state and restore lines, so the wall
        // can be checked while it still shows the picture.
        box.run("""
                print(engine.drawImage("pic.png", {fit = "stretch"}))
                print(engine.getWallSize())
                sleep(0.1)
                print(engine.isPainting(), engine.isShowingPicture())
                print(engine.restore())
                """);
        // "true" is drawImage's printed result; one more tick lets the painting reach the blocks
        // while the program still sleeps, before restore runs.
        assertTrue(box.tickUntil("true", 200));
        box.host.tick(1);
        assertTrue(box.lines().contains("20 9"));
        // Row 0 was transparent, so it keeps the wall's stone; column 3 lies in the red half and
        // column 15 in the white half.
        assertEquals(Blocks.STONE, at(3, 0));
        assertEquals(Blocks.RED_WOOL, at(3, 4));
        assertEquals(Blocks.WHITE_WOOL, at(15, 8));
        assertTrue(box.tickUntil("Program ended.", 200));
        // After the sleep the painting is done but the picture is still shown, so "false true"
        // prints before restore.
        assertTrue(box.lines().contains("false true"));
        assertTrue(box.restored());
    }

    @Test
    void fitFillAndStretchPlaceTheImageDifferently() throws Exception {
        world = new Wall20();
        world.ready();
        Picture.Source strip = new Picture.Source(4, 1, List.of(new int[] {RED, WHITE, WHITE, BLACK}), new int[] {1});
        // FIT uses the smaller factor, min(20 / 4, 9 / 1) = 5, giving 20 x 5 with (9 - 5) / 2 = 2
        // free rows above; the strip's pixels land in columns 0-4, 5-9, 10-14 and 15-19.
        show(strip, Picture.Fit.FIT, true);
        // Scaled by 5 to 20 x 5, centred: rows 0, 1, 7 and 8 keep the wall.
        assertEquals(List.of(Blocks.STONE, Blocks.RED_WOOL, Blocks.WHITE_WOOL, Blocks.BLACK_WOOL, Blocks.STONE),
                List.of(at(0, 1), at(4, 2), at(5, 4), at(15, 6), at(19, 7)));
        // FILL uses the larger factor, 9, so (36 - 20) / 2 = 8 columns are cut from each side:
        // wall column 0 is strip column 8, the last red one, and column 19 is strip column 27, the
        // first black one.
        show(strip, Picture.Fit.FILL, true);
        // Scaled by 9 to 36 x 9 and cropped: only the edge columns show the outer colours.
        assertEquals(List.of(Blocks.RED_WOOL, Blocks.WHITE_WOOL, Blocks.WHITE_WOOL, Blocks.BLACK_WOOL),
                List.of(at(0, 0), at(1, 8), at(18, 4), at(19, 8)));
        // STRETCH scales each axis on its own, 5 across and 9 down, so every row repeats the
        // strip: columns 0-4 red, 5-14 white, 15-19 black.
        show(strip, Picture.Fit.STRETCH, true);
        assertEquals(List.of(Blocks.RED_WOOL, Blocks.WHITE_WOOL, Blocks.BLACK_WOOL), List.of(at(4, 0), at(5, 8), at(15, 8)));

        // A colour between two blocks: one block without dither, a mix of blocks with it.
        Picture.Source between = new Picture.Source(1, 1, List.of(new int[] {0xFFC58987}), new int[] {1});
        // The picture covers the whole wall, so the set of distinct blocks between its corners has
        // one member without dither and more with it.
        for (boolean dither : List.of(false, true)) {
            world.engine.showPicture(between, Picture.Fit.STRETCH, dither, true);
            world.host.tick(1);
            Set<Block> blocks = new HashSet<>();
            for (BlockPos pos : BlockPos.betweenClosed(Wall20.FROM, Wall20.TO)) blocks.add(world.host.level.getBlockState(pos).getBlock());
            assertEquals(dither, blocks.size() > 1);
        }
    }

    @Test
    void aLargePictureIsPaintedAtMostBlocksPerTick() throws Exception {
        world = new Wall20();
        Host.configure("blocks_per_tick=256");
        // From -16 to 15 is 32 columns and from 60 to 68 is 9 rows, 288 blocks: with 256 per tick
        // the first tick paints 256 and the second the last 32, when painting ends.
        BlockPos from = new BlockPos(-16, 60, 1), to = new BlockPos(15, 68, 1);
        world.host.fill(from, to, Blocks.STONE);
        world.open();
        world.shiftClickIn(Wall20.wand(from, to));
        int[] white = new int[4];
        java.util.Arrays.fill(white, WHITE);
        // A white 2 x 2 picture, stretched, turns every block of this wall into white wool.
        world.engine.showPicture(new Picture.Source(2, 2, List.of(white), new int[] {1}), Picture.Fit.STRETCH, false, true);
        world.host.tick(1);
        int painted = 0;
        for (BlockPos pos : BlockPos.betweenClosed(from, to)) painted += world.host.level.getBlockState(pos).is(Blocks.WHITE_WOOL) ? 1 : 0;
        assertEquals(256, painted);
        assertTrue(world.engine.isPainting());
        world.host.tick(1);
        assertFalse(world.engine.isPainting());
    }

    @Test
    void aGifChangesFramesAfterItsDelaysAndStopsWithoutLoop() throws Exception {
        world = new Wall20();
        world.ready();
        Picture.Source gif = Picture.decode(gif(10, RED, WHITE));
        assertEquals(2, gif.frames().size());
        // The red frame shows at once; two ticks later white has replaced it.
        show(gif, Picture.Fit.STRETCH, true);
        assertEquals(Blocks.RED_WOOL, at(0, 0));
        world.host.tick(2);
        assertEquals(Blocks.WHITE_WOOL, at(0, 0));
        // stop freezes the current frame, so white remains six ticks later; play resumes, and
        // three ticks after that the loop is back on red.
        world.engine.stop();
        world.host.tick(6);
        assertEquals(Blocks.WHITE_WOOL, at(0, 0));
        assertTrue(world.engine.play());
        world.host.tick(3);
        assertEquals(Blocks.RED_WOOL, at(0, 0), "it loops");

        // Without loop, ten ticks run past both frames; the wall stays on the last one, white, and
        // the engine no longer runs.
        show(gif, Picture.Fit.STRETCH, false);
        world.host.tick(10);
        assertEquals(Blocks.WHITE_WOOL, at(0, 0));
        assertFalse(world.engine.isRunning(), "without loop it stops on its last frame");
    }

    @Test
    void everyFormatDecodesAndBadDataIsNamed() throws Exception {
        world = new Wall20();
        for (String format : List.of("png", "jpg", "bmp", "gif")) {
            // Each format gets a 3 x 2 all-red image; the red channel of the first pixel may be
            // off by up to 8 from 0xA1, RED's red channel, since JPEG is lossy.
            Picture.Source source = Picture.decode(image(format, 3, 2, (x, y) -> RED));
            assertEquals(3, source.width(), format);
            assertEquals(0xA1, (source.frames().getFirst()[0] >> 16) & 0xFF, 8, format);
        }
        Box box = new Box();
        // The first world's server is stopped here, because stop only reaches the server of the
        // world assigned last.
        world.host.server.stop();
        world = box;
        Files.createDirectories(box.box.folder(box.host.server));
        // Three bytes that are no image, written straight into the box's folder.
        Files.write(box.box.folder(box.host.server).resolve("bad.png"), new byte[] {1, 2, 3});
        box.run("print(pcall(engine.drawImage, \"bad.png\"))\nengine.drawImage(\"none.png\")");
        assertTrue(box.tickUntil("false bad.png: Not an image file (PNG, JPEG, GIF or BMP expected)", 200));
        assertTrue(box.tickUntil("main.lua:2: no image called none.png in this Script Box", 200));

        // A later GIF frame is held to the same size limit as the first.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(stream);
            writer.prepareWriteSequence(null);
            writer.writeToSequence(new IIOImage(new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB), null, null), null);
            // The first frame, 4 x 2, passes; only the second, 5000 x 1, exceeds 4096, and the
            // message names its size.
            writer.writeToSequence(new IIOImage(new BufferedImage(5000, 1, BufferedImage.TYPE_INT_RGB), null, null), null);
            writer.endWriteSequence();
        }
        Picture.PictureException large = assertThrows(Picture.PictureException.class, () -> Picture.decode(out.toByteArray()));
        assertEquals("The image is 5000 x 1; at most 4096 x 4096 is accepted", large.getMessage());
    }

    @Test
    void drawPixelsPaintsRgbAndRgbaAndChecksItsSizes() {
        Box box = new Box();
        world = box;
        // Lua positions are 1-based: (1, 1) paints from wall column 0 of row 0, and (3, 1) starts
        // at column 2. Six bytes for 2 x 1 pixels are read as RGB and eight as RGBA; the second
        // pixel of the RGBA call leaves column 3 stone, as checked below.
        box.run("""
                print(engine.drawPixels(1, 1, 2, 1, "\\161\\39\\34\\233\\236\\236"))
                print(engine.drawPixels(3, 1, 2, 1, "\\161\\39\\34\\255\\0\\0\\0\\0"))
                print(pcall(engine.drawPixels, 1, 1, 2, 1, "12345"))
                print(pcall(engine.drawPixels, 1, 1, 0, 1, ""))
                """);
        assertTrue(box.tickUntil("Program ended.", 200));
        box.host.tick(1);
        assertEquals(List.of("true", "true", "false Expected 6 bytes (RGB) or 8 bytes (RGBA), got 5", "false Width and height must be 1 to 4096"),
                box.lines().subList(2, 6));
        assertEquals(List.of(Blocks.RED_WOOL, Blocks.WHITE_WOOL, Blocks.RED_WOOL, Blocks.STONE, Blocks.STONE),
                List.of(at(0, 0), at(1, 0), at(2, 0), at(3, 0), at(4, 0)));
    }

    @Test
    void thePaletteLeavesOutUnplainBlocksAndIsRebuiltOnStartAndReload() {
        world = new Wall20();
        BlockColors.Palette palette = BlockColors.palette();
        Set<String> ids = new HashSet<>();
        // Collects each palette entry's block id path; stone, wool and concrete entries must be
        // there, and the listed blocks must not.
        for (int i = 0; i < palette.size(); i++) ids.add(BuiltInRegistries.BLOCK.getKey(palette.state(i).getBlock()).getPath());
        assertTrue(ids.containsAll(Set.of("stone", "red_wool", "white_concrete")));
        for (String left : List.of("chest", "sand", "glowstone", "redstone_block", "grass_block", "glass", "black_concrete")) {
            assertFalse(ids.contains(left), left);
        }
        // Reloading resources and starting the server each give a new palette object, checked by
        // identity.
        world.host.server.reloadResources();
        assertNotSame(palette, BlockColors.palette());
        palette = BlockColors.palette();
        world.host.server.start();
        assertNotSame(palette, BlockColors.palette());
    }
}
