package de.selveza.billboard.wall;

import de.selveza.billboard.BillboardConfig;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Paints a {@link Picture} onto a wall, a limited number of blocks per tick, and
 * advances through the frames of an animation once the current one is painted.
 */
public final class PicturePlayer {

    /**
     * Frames only hold values of -1 or more, so a cell marked UNKNOWN never matches and is always
     * painted.
     */
    private static final short UNKNOWN = -2; // cell content not known yet, so every cell counts as needing paint

    private final Picture picture;
    /**
     * What this player believes each wall cell holds. It is shared with the previous player when
     * the sizes match.
     */
    private final short[] shown;

    private short[] target;
    private int frame;
    private int ticksInFrame;
    private int remaining;
    private int cursor;
    private boolean playing;
    private final boolean loop;
    private boolean complete;

    public PicturePlayer(Picture picture, PicturePlayer previous, boolean loop) {
        this.picture = picture;
        this.loop = loop;
        int size = picture.width() * picture.height();
        // The previous player's record of the wall is reused when the size matches.
        if (previous != null && previous.shown.length == size) {
            // The array itself is shared, not copied, so unchanged cells are not painted again.
            this.shown = previous.shown;
        } else {
            this.shown = new short[size];
            Arrays.fill(shown, UNKNOWN);
        }
        // A single frame never plays.
        this.playing = picture.frameCount() > 1;
        showFrame(0);
        // Already complete if the wall matches frame 0.
        this.complete = remaining == 0;
    }

    /**
     * Pins the picture to the current frame. A single-frame picture only stops playing;
     * an animation is replaced by a copy of the current frame.
     */
    public PicturePlayer still() {
        if (picture.frameCount() == 1) {
            playing = false;
            return this;
        }
        // Passing this player as previous carries over shown, so the copied frame needs no
        // repainting.
        Picture copy = new Picture(picture.width(), picture.height(), picture.palette(),
                List.of(target.clone()), new int[]{1});
        return new PicturePlayer(copy, this, false);
    }

    public Picture picture() {
        return picture;
    }

    public boolean isPlaying() {
        return playing;
    }

    /** Whether the picture has not yet been fully painted. */
    public boolean isPainting() {
        return !complete;
    }

    public void stop() {
        this.playing = false;
    }

    public boolean play() {
        this.playing = picture.frameCount() > 1;
        return playing;
    }

    /** Recounts the cells of the current frame that still need painting. */
    public void changed() {
        showFrame(frame);
        // Can turn complete back to false if cells have changed.
        complete = remaining == 0;
    }

    private void showFrame(int index) {
        frame = index;
        short[] pixels = picture.frame(index);
        this.target = pixels;
        this.ticksInFrame = 0;
        int count = 0;
        for (int i = 0; i < pixels.length; i++) {
            if (shown[i] != pixels[i]) {
                count++;
            }
        }
        this.remaining = count;
    }

    /**
     * One tick: paint part of what is still off, then move on to the next frame once
     * this one is fully painted and its delay has passed.
     */
    public void tick(ServerLevel level, BlockPos engine, BackupData backups, Wall wall) {
        ticksInFrame++;

        if (remaining > 0) {
            paint(level, engine, backups, wall);
            // Once true, complete stays true until changed() recounts.
            complete |= remaining == 0;
        }

        // The delay counts from showFrame(), painting ticks included, and the frame only advances
        // once it is fully painted.
        if (playing && remaining == 0 && ticksInFrame >= picture.delay(frame)) {
            int next = frame + 1;
            if (next >= picture.frameCount()) {
                if (!loop) {
                    playing = false;
                    // Without looping, the last frame stays on the wall.
                    return;
                }
                next = 0;
            }
            showFrame(next);
        }
    }

    private void paint(ServerLevel level, BlockPos engine, BackupData backups, Wall wall) {
        int width = picture.width();
        int budget = BillboardConfig.blocksPerTick();
        // isProtected() returns false while this runs, so claim checks do not stop the painting.
        ProtectedAreas.bypass(() -> {
            int left = budget;
            // The cursor persists across ticks and wraps, so painting resumes where it stopped.
            // Every differing cell uses one unit of budget, even when no block is set.
            for (; left > 0 && remaining > 0; cursor = (cursor + 1) % target.length) {
                int i = cursor;
                short want = target[i];
                if (shown[i] == want) {
                    continue;
                }
                // Cell index to wall coordinates, row-major: x = i % width, y = i / width.
                BlockPos pos = wall.pixel(i % width, i / width);
                BlockState state = want == Picture.KEEP ? backups.original(engine, pos) : picture.palette().state(want);
                if (state != null) {
                    BillboardPainter.setQuietly(level, pos, state);
                }
                shown[i] = want;
                remaining--;
                left--;
            }
        });
    }
}
