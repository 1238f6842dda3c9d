package de.selveza.billboard.wall;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Writes text pixels onto the billboard wall.
 *
 * The text bitmap is centered vertically on the wall and scrolls across it: the offset
 * moves a virtual window over the full text, one column per step. A step only touches
 * the pixels whose lit state differs between the old and the new window position;
 * pixels that go dark get back the original states backed up at takeover.
 */
public final class BillboardPainter {
    /** Flags for wall pixel updates: neighbors and clients are notified. */
    static final int WALL_UPDATE = 19;

    /** Flags for quiet placement: clients are notified, neighbors are not. */
    static final int PICTURE_UPDATE = 530;

    private BillboardPainter() {}

    /**
     * Places a block with the flags of wall updates; if it changed, the block at that
     * position is told about the change as well.
     */
    static void set(ServerLevel level, BlockPos pos, BlockState state) {
        if (level.setBlock(pos, state, WALL_UPDATE)) {
            level.neighborChanged(pos, state.getBlock(), null);
        }
    }

    /** Places a block without notifying its neighbors. */
    static void setQuietly(ServerLevel level, BlockPos pos, BlockState state) {
        level.setBlock(pos, state, PICTURE_UPDATE);
    }

    // Pixel bitmap: bitmap[column][row], column 0 = left edge of the text, row 0 = top row.

    /** Scroll cycle of a bitmap: text width + the wall width. */
    public static int period(Wall wall, boolean[][] bitmap) {
        // For a wall 20 wide and a text 11 columns wide there are 31 offsets. At offset 0 the wall
        // is blank, the text enters from the right as the offset grows, and from offset 31 on it
        // has passed the left edge.
        return bitmap.length + wall.width();
    }

    /** Scroll start: the text begins at the wall's left edge. */
    public static int startOffset(Wall wall) {
        return wall.width();
    }

    /**
     * Is the pixel [column, row] lit at [offset]?
     * Window position [offset] maps wall column c to bitmap column offset + c − W.
     */
    static boolean lit(Wall wall, boolean[][] bitmap, int offset, int column, int row) {
        int textHeight = bitmap.length == 0 ? 0 : bitmap[0].length;
        int height = wall.height();
        // For a wall 16 high and a text 7 rows high, top = 4 and rows 4 to 10 can be lit. A text
        // taller than the wall starts at row 0 and its lower rows are cut off.
        int top = height > textHeight ? (height - textHeight) / 2 : 0;
        int textRow = row - top;
        if (textRow < 0 || textRow >= textHeight) return false;
        // At offset W, wall column 0 shows text column 0; smaller offsets shift the text to the
        // right.
        int textColumn = column + offset - wall.width();
        return textColumn >= 0 && textColumn < bitmap.length && bitmap[textColumn][textRow];
    }

    /** Lights the pixels visible at [offset] in the chosen pixel block; other pixels are left as they are. */
    public static void paint(ServerLevel level, Wall wall, boolean[][] bitmap, int offset, BlockState pixel) {
        // The wall is protected territory, so this must bypass block protection.
        ProtectedAreas.bypass(() -> {
            for (int column = 0; column < wall.width(); column++) {
                for (int row = 0; row < wall.height(); row++) {
                    if (lit(wall, bitmap, offset, column, row)) {
                        set(level, wall.pixel(column, row), pixel);
                    }
                }
            }
        });
    }

    /**
     * Step without a color change (during steady scrolling): pixel block updates only
     * where lit changes; unchanged pixels are left alone.
     */
    public static void step(ServerLevel level, BlockPos engine, BackupData backups, Wall wall,
                            boolean[][] bitmap, int oldOffset, int newOffset, BlockState pixel) {
        // The same bitmap is passed as both frames, so only the offset change decides which pixels
        // are redrawn.
        step(level, engine, backups, wall, bitmap, oldOffset, bitmap, newOffset, pixel);
    }

    /**
     * Step between different frames. Pixels lit in both frames stay untouched (no flicker),
     * a pixel lit only in the new frame takes [pixel], a pixel lit only in the old one
     * goes back to the original state backed up at the takeover.
     */
    public static void step(ServerLevel level, BlockPos engine, BackupData backups, Wall wall,
                            boolean[][] oldBitmap, int oldOffset, boolean[][] newBitmap, int newOffset,
                            BlockState pixel) {
        ProtectedAreas.bypass(() -> {
            for (int column = 0; column < wall.width(); column++) {
                for (int row = 0; row < wall.height(); row++) {
                    boolean now = lit(wall, newBitmap, newOffset, column, row);
                    if (now == lit(wall, oldBitmap, oldOffset, column, row)) continue;
                    BlockPos pos = wall.pixel(column, row);
                    // When no original is recorded (null), a pixel that goes dark keeps its
                    // current block.
                    BlockState target = now ? pixel : backups.original(engine, pos);
                    if (target != null) set(level, pos, target);
                }
            }
        });
    }
}
