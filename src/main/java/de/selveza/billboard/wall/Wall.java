package de.selveza.billboard.wall;

import de.selveza.billboard.BillboardConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Uma parede validada — um retangulo da largura x altura de blocos — ligada a
 * uma engine. {@code min}/{@code max} sao os cantos menor e maior do
 * retangulo; {@code facing} aponta da engine para a parede.
 */
public record Wall(BlockPos min, BlockPos max, Direction facing) {

    /**
     * Resultado da validacao: uma {@link Wall} ou o motivo em texto para o
     * jogador.
     */
    public record Result(Wall wall, Component error) {

        static Result ok(Wall wall) {
            return new Result(wall, null);
        }

        public static Result fail(Component error) {
            return new Result(null, error);
        }

        /** Se a validacao produziu uma parede. */
        public boolean isOk() {
            return wall != null;
        }
    }

    /**
     * Valida o retangulo de {@code a} a {@code b} como tela ligada a engine em
     * {@code engine}: plano (uma fatia), tamanho nos limites, e a engine
     * encostada na face.
     */
    public static Result of(BlockPos a, BlockPos b, BlockPos engine) {
        // Min and max are taken per axis, so the corners can be given in any order. Sizes count
        // blocks inclusively: equal coordinates give 1.
        BlockPos min = BlockPos.min(a, b);
        BlockPos max = BlockPos.max(a, b);
        int sizeX = max.getX() - min.getX() + 1;
        int sizeY = max.getY() - min.getY() + 1;
        int sizeZ = max.getZ() - min.getZ() + 1;

        // Uma tela e um retangulo plano, nao um bloco 3D.
        if (sizeX > 1 && sizeZ > 1) {
            return Result.fail(Component.translatable("message.billboard.not_flat", sizeX, sizeY, sizeZ));
        }

        // Ties go to X. For a single block at (0,y,0) with the engine at (1,y,1), |dz| = 1 >= |dx|
        // = 1, so the width runs along X.
        boolean alongX = sizeX > 1 || (sizeZ <= 1
            // Plano de um unico bloco: a largura segue o eixo horizontal em que
            // a engine esta
            && Math.abs(engine.getZ() - min.getZ()) >= Math.abs(engine.getX() - min.getX()));

        // Direcao horizontal da engine para a parede; null se a engine estiver
        // no plano da parede.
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
            // Engine dentro do plano: sem face de saida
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
     * Se a engine esta fora da caixa entre {@code a} e {@code b} e encostada
     * nela por alguma das faces horizontais.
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

    /** Se a largura percorre o eixo X (senao percorre o Z). */
    public boolean alongX() {
        // A face pointing along Z means the wall spreads along X.
        return facing.getAxis() == Direction.Axis.Z;
    }

    /** Largura em blocos. */
    public int width() {
        return alongX() ? max.getX() - min.getX() + 1 : max.getZ() - min.getZ() + 1;
    }

    /** Altura em blocos. */
    public int height() {
        return max.getY() - min.getY() + 1;
    }

    /**
     * Posicao do bloco no {@code column} / {@code row} desejado, contando a
     * partir do canto superior esquerdo visto da frente.
     */
    public BlockPos pixel(int column, int row) {
        // Vista de frente (olhando para a engine): a coluna cresce para a direita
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

    /** Retangulo como caixa delimitadora do Minecraft. */
    public BoundingBox box() {
        return BoundingBox.fromCorners(min, max);
    }

    /** Se a engine esta encostada na parede (no bloco na direcao da face). */
    public boolean isTouchedBy(BlockPos engine) {
        return box().isInside(engine.relative(facing));
    }
}
