package de.selveza.billboard.wall;

import de.selveza.billboard.BillboardConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * A validated wall — a rectangle of width x height blocks — attached to
 * an engine. {@code min}/{@code max} are the lower and upper corners of the
 * rectangle; {@code facing} points from the engine to the wall.
 */
public record Wall(BlockPos min, BlockPos max, Direction facing) {

    /**
     * The result of the validation: a {@link Wall} or the reason, as text for the
     * player.
     */
    public record Result(Wall wall, Component error) {

        static Result ok(Wall wall) {
            return new Result(wall, null);
        }

        public static Result fail(Component error) {
            return new Result(null, error);
        }

        /** Whether the validation produced a wall. */
        public boolean isOk() {
            return wall != null;
        }
    }

    /**
     * Validates the rectangle from {@code a} to {@code b} as a screen attached to the engine at
     * {@code engine}: flat (one slice), its size within the limits, and the engine
     * touching its face.
     */
    public static Result of(BlockPos a, BlockPos b, BlockPos engine) {
        // Min and max are taken per axis, so the corners can be given in any order. Sizes count
        // blocks inclusively: equal coordinates give 1.
        BlockPos min = BlockPos.min(a, b);
        BlockPos max = BlockPos.max(a, b);
        int sizeX = max.getX() - min.getX() + 1;
        int sizeY = max.getY() - min.getY() + 1;
        int sizeZ = max.getZ() - min.getZ() + 1;

        // A screen is a flat rectangle, not a 3D box.
        if (sizeX > 1 && sizeZ > 1) {
            return Result.fail(Component.translatable("message.billboard.not_flat", sizeX, sizeY, sizeZ));
        }

        // Ties go to X. For a single block at (0,y,0) with the engine at (1,y,1), |dz| = 1 >= |dx|
        // = 1, so the width runs along X.
        boolean alongX = sizeX > 1 || (sizeZ <= 1
            // A plane of a single block: the width follows the horizontal axis on which
            // the engine lies
            && Math.abs(engine.getZ() - min.getZ()) >= Math.abs(engine.getX() - min.getX()));

        // Horizontal direction from the engine to the wall; null if the engine lies
        // in the plane of the wall.
        Direction facing;
        if (alongX) {
            int d = engine.getZ() - min.getZ();
            // A flat wall along X has one Z, so min.getZ() is the plane. An engine at a smaller Z
            // lies north of it, so the face points south.
            facing = d < 0 ? Direction.SOUTH : d > 0 ? Direction.NORTH : null;
        } else {
            int d = engine.getX() - min.getX();
            facing = d < 0 ? Direction.EAST : d > 0 ? Direction.WEST : null;
        }
        if (facing == null) {
            // Engine inside the plane: no outward face
            return Result.fail(Component.translatable("message.billboard.engine_in_plane"));
        }

        Wall wall = new Wall(min, max, facing);
        int maxWidth = BillboardConfig.maxWidth();
        int maxHeight = BillboardConfig.maxHeight();
        // Width depends on facing, so this check can only run after facing is known.
        if (wall.width() > maxWidth || wall.height() > maxHeight) {
            return Result.fail(Component.translatable("message.billboard.too_big", wall.width(), wall.height(), maxWidth, maxHeight));
        }

        // The engine must sit exactly one block off the plane and within its span. An engine three
        // blocks away also gets a facing but fails here.
        if (!wall.isTouchedBy(engine)) {
            return Result.fail(Component.translatable("message.billboard.not_attached"));
        }
        return Result.ok(wall);
    }

    /**
     * Whether the engine is outside the box between {@code a} and {@code b} and touches
     * it on one of its horizontal faces.
     */
    public static boolean isNextTo(BlockPos a, BlockPos b, BlockPos engine) {
        BoundingBox box = BoundingBox.fromCorners(a, b);
        // Unlike isTouchedBy, this ignores the plane and facing. Only the four horizontal
        // neighbours count; diagonal, above and below do not.
        if (box.isInside(engine)) {
            return false;
        }
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            if (box.isInside(engine.relative(direction))) {
                return true;
            }
        }
        return false;
    }

    /** Whether the width runs along the X axis (otherwise along Z). */
    public boolean alongX() {
        // A face pointing along Z means the wall spreads along X.
        return facing.getAxis() == Direction.Axis.Z;
    }

    /** Width in blocks. */
    public int width() {
        return alongX() ? max.getX() - min.getX() + 1 : max.getZ() - min.getZ() + 1;
    }

    /** Height in blocks. */
    public int height() {
        return max.getY() - min.getY() + 1;
    }

    /**
     * Position of the block at the given {@code column} / {@code row}, counted
     * from the top left corner as seen from the front.
     */
    public BlockPos pixel(int column, int row) {
        // Seen from the front (looking at the engine): the column grows to the right
        Direction right = facing.getOpposite().getClockWise();
        // For facing NORTH, right is WEST, which is negative. Column 0 then maps to max.getX().
        int along = right.getAxisDirection() == Direction.AxisDirection.POSITIVE
            ? column : width() - 1 - column;
        // Row 0 is the top row (max Y), and rows grow downward.
        int y = max.getY() - row;
        return alongX()
            ? new BlockPos(min.getX() + along, y, min.getZ())
            : new BlockPos(min.getX(), y, min.getZ() + along);
    }

    /** The rectangle as a Minecraft bounding box. */
    public BoundingBox box() {
        return BoundingBox.fromCorners(min, max);
    }

    /** Whether the engine touches the wall (the block one step along the facing lies in it). */
    public boolean isTouchedBy(BlockPos engine) {
        return box().isInside(engine.relative(facing));
    }
}
