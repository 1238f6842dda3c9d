package de.selveza.billboard.block;

import de.selveza.billboard.ModBlockEntities;
import de.selveza.billboard.ModComponents;
import de.selveza.billboard.ModItems;
import de.selveza.billboard.item.WandCorners;
import de.selveza.billboard.menu.BillboardEngineMenu;
import de.selveza.billboard.wall.BackupData;
import de.selveza.billboard.wall.BillboardFont;
import de.selveza.billboard.wall.BillboardPainter;
import de.selveza.billboard.wall.BlockColors;
import de.selveza.billboard.wall.Picture;
import de.selveza.billboard.wall.PicturePlayer;
import de.selveza.billboard.wall.Wall;

import java.util.Optional;
import java.util.function.ToIntFunction;

import net.fabricmc.fabric.api.menu.v1.ExtendedMenuProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Fallable;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.entity.SignTextSlot;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * The Billboard Engine's brain.
 *
 * <ul>
 *   <li>Holds the selector wand inside the block, and follows a <b>sign</b> attached next to it while no
 *       controller has claimed the engine.</li>
 *   <li>A single pixel slot accepts any full block; its material paints the message.</li>
 *   <li>Scrolls a message or shows a <b>picture</b> turned into a mosaic of blocks, can run a message off once,
 *       and can <b>restore</b> the wall.</li>
 *   <li>The wall's original blocks are backed up by {@link BackupData}, so breaking the engine restores them.</li>
 * </ul>
 */
public class BillboardEngineBlockEntity extends BlockEntity implements ExtendedMenuProvider<BillboardEngineMenu.OpenData> {

    /** The wand slot's index inside the engine. */
    public static final int SLOT_WAND = 0;
    /** The pixel slot's index inside the engine's menu. */
    public static final int SLOT_PIXEL = 1;
    /** The longest message the engine shows. */
    public static final int MAX_TEXT_LENGTH = 64;
    /** The slowest speed. */
    public static final int MIN_SPEED = 1;
    /** The fastest speed. */
    public static final int MAX_SPEED = 10;

    /** The wand slot: holds the selector wand that marks the wall. */
    private final SimpleContainer items = new EngineContainer();
    /**
     * The pixel slot: a single full block. Only its <b>material</b> is used, so it holds at most one item.
     * Only slot 0 of this container is ever used.
     */
    private final SimpleContainer pixelSample = new EngineContainer();

    /**
     * The pixel slot's contents <b>as older versions stored it</b>: a whole item stack, read during {@link
     * #loadAdditional} and dropped on the next tick.
     */
    private ItemStack legacyPixel = ItemStack.EMPTY;

    /**
     * A {@link SimpleContainer} that marks the engine as changed whenever its items change &mdash; including
     * changes made through the menu.
     */
    private class EngineContainer extends SimpleContainer {

        EngineContainer() {
            super(1);
        }

        @Override
        public void setChanged() {
            super.setChanged();
            // Passes the change on so the engine is saved, including edits made through the menu.
            BillboardEngineBlockEntity.this.setChanged();
        }

        @Override
        public boolean stillValid(Player player) {
            // Uses the standard block-entity check, so the menu closes once the engine is gone or
            // the player moves away.
            return Container.stillValidBlockEntity(BillboardEngineBlockEntity.this, player);
        }
    }

    /** The text to show, as typed (or as last read from the sign). */
    private String text = "";
    /** The speed, higher is faster. */
    private int speed = 5;
    /** The chosen text size. */
    private int size = 1;
    /** Whether the message is scrolling. */
    private boolean running;
    /** Whether the scroll runs through once and then restores the wall. */
    private boolean once;

    /** The text the wall currently holds, kept so a resize can repaint it at the new size. */
    private String shownText = "";
    /** The size the wall's text is currently painted at. */
    private int shownSize = 1;
    /** The block the shown message is painted with; {@code null} if none has been painted. */
    private BlockState pixel;

    /** The scroll offset of the shown message. */
    private int offset;
    /** Ticks since the last scroll step. */
    private int ticks;
    /**
     * The bitmap of the shown text, rendered once instead of every step; {@code null} until it is rendered again
     * from {@link #shownText} and {@link #shownSize}.
     */
    private boolean[][] bitmap;
    /** Whether a redstone signal reached the engine, as of the last update. */
    private boolean powered;
    /** The sign's last reading, so an unchanged sign does not keep restarting the text. */
    private String signText = "";

    /** Whether a picture is on the wall instead of a message. */
    private boolean pictureShown;
    /** The picture's playback; {@code null} while no picture is shown. */
    private PicturePlayer picture;

    /**
     * The controller that claimed this engine, if any; see {@link EngineController}.
     * <p>
     * Set only through {@link #claim} and cleared through {@link #release} or {@link #controller()} once inactive.
     */
    private EngineController controller;
    /**
     * The engine's state as synced to the menu: the speed, whether the wall shows something, whether it runs,
     * the size, and whether a controller holds the engine.
     * <p>
     * These are read only; settings are changed through {@link #applySettings}.
     */
    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            // Index layout the menu reads: 0 speed, 1 showing, 2 running, 3 size, 4 claimed. The
            // flags are 1 or 0.
            return switch (index) {
                case 0 -> speed;
                case 1 -> isShowing() ? 1 : 0;
                case 2 -> isRunning() ? 1 : 0;
                case 3 -> size;
                case 4 -> controller() != null ? 1 : 0;
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            // Deliberately empty: settings are changed through applySettings only.
        }

        @Override
        public int getCount() {
            // Must match the highest index handled in get plus one.
            return 5;
        }
    };

    public BillboardEngineBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.BILLBOARD_ENGINE, pos, state);
    }

    // ------------------------------------------------------------------------------------------------
    // Static queries shared with the menu
    // ------------------------------------------------------------------------------------------------

    /** Whether {@code stack} is the selector wand. */
    public static boolean isValidWand(ItemStack stack) {
        return stack.is(ModItems.SELECTOR_WAND);
    }

    /**
     * The reason the wall marked by a wand cannot be used, if it cannot.
     * <p>
     * Tells apart an unfinished wand, a wall in another dimension and a wall not next to the engine.
     *
     * @param wand   the wand to read from
     * @param level  the world the engine is in
     * @param engine the engine's position
     * @return the reason, or {@code null} if the wall is usable
     */
    public static Component wandProblem(ItemStack wand, Level level, BlockPos engine) {
        // A wand without the component counts as empty, and so as unfinished.
        WandCorners corners = wand.getOrDefault(ModComponents.WAND_CORNERS, WandCorners.EMPTY);
        if (!corners.isComplete()) {
            return Component.translatable("message.billboard.need_wand");
        }
        // Both corners are present here because isComplete() was checked above.
        GlobalPos from = corners.first().orElseThrow();
        GlobalPos to = corners.second().orElseThrow();
        // Both corners must lie in the engine's own dimension. The first mismatch reports the same
        // message.
        if (!from.dimension().equals(level.dimension()) || !to.dimension().equals(level.dimension())) {
            return Component.translatable("message.billboard.other_dimension");
        }
        if (!Wall.isNextTo(from.pos(), to.pos(), engine)) {
            return Component.translatable("message.billboard.not_attached");
        }
        return null;
    }

    /**
     * Whether {@code stack} can be the engine's pixel sample: any full block, except block entities and blocks
     * that fall under gravity.
     */
    public static boolean isValidPixel(ItemStack stack) {
        if (stack.getItem() instanceof BlockItem blockItem) {
            Block block = blockItem.getBlock();
            // Block entities and falling blocks are refused along with any block whose default
            // collision shape is not a full cube.
            return !(block instanceof EntityBlock)
                && !(block instanceof Fallable)
                && block.defaultBlockState().isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        }
        return false;
    }

    /** The pixel slot's share of {@code stack}: one of it, or nothing if it cannot be a pixel. */
    public static ItemStack sampleOf(ItemStack stack) {
        // Only one item is ever copied, so the pixel slot never holds more than one.
        return isValidPixel(stack) ? stack.copyWithCount(1) : ItemStack.EMPTY;
    }

    /**
     * Makes sure {@code text} fits the font and the length limit.
     * <p>
     * The text is cut to {@link #MAX_TEXT_LENGTH} characters, and unsupported characters are replaced with
     * {@code ?}.
     *
     * @param text the input text
     * @return the truncated text, only supported characters
     */
    public static String cleanText(String text) {
        StringBuilder out = new StringBuilder();
        for (char character : text.toCharArray()) {
            // The check comes before the append, so the result is at most 64 chars. Each char maps
            // to exactly one output char, either itself or '?'.
            if (out.length() >= MAX_TEXT_LENGTH) {
                break;
            }
            out.append(BillboardFont.supports(character) ? character : '?');
        }
        return out.toString();
    }

    /** Whether a backup exists for this engine, i.e. the wall currently shows something. */
    private boolean isShowing() {
        return level instanceof ServerLevel serverLevel && BackupData.get(serverLevel).has(worldPosition);
    }

    /**
     * Applies the text, speed and size. A changed size repaints the shown text at once.
     */
    public void applySettings(String newText, int newSpeed, int newSize) {
        this.text = cleanText(newText);
        this.speed = Math.clamp(newSpeed, MIN_SPEED, MAX_SPEED);
        // Size is kept within 1..9, the same range used on load.
        this.size = Math.clamp(newSize, BillboardFont.MIN_SIZE, BillboardFont.MAX_SIZE);
        setChanged();
        // A repaint happens only when the size differs from the one on the wall. A change of text
        // or speed alone never repaints.
        if (this.size != shownSize) {
            resizeShown();
        }
    }

    /**
     * Repaints the currently shown text at the chosen size.
     * <p>
     * The old bitmap is rebuilt from the shown text and size if needed, and the wall is stepped from the old
     * bitmap to the new one. An offset past the start is scaled by the size change. Nothing happens while a
     * picture is shown or the wall is not loaded.
     */
    private void resizeShown() {
        // Without a painted message there is nothing to resize. The new size then takes effect at
        // the next start.
        if (!(level instanceof ServerLevel serverLevel) || pixel == null || pictureShown) {
            return;
        }
        BackupData backups = BackupData.get(serverLevel);
        Wall wall = backups.wallOf(worldPosition);
        if (wall == null || !isLoaded(serverLevel, wall)) {
            return;
        }
        // After a load the cached bitmap is null, so the old frame is rendered again from the
        // shown text at the size it was painted with.
        boolean[][] old = bitmap != null ? bitmap : BillboardFont.render(shownText, shownSize);
        boolean[][] now = BillboardFont.render(shownText, size);
        int before = BillboardPainter.startOffset(wall);
        // An offset at or before the start keeps its value; one past it is scaled by the size
        // ratio with integer division. For example, with a start offset of 10, an offset of 30 and
        // a size change from 2 to 4, the new offset is 10 + 20 * 4 / 2 = 50.
        int to = offset <= before ? offset : before + (offset - before) * size / shownSize;
        // Wraps the scaled offset into the new bitmap's period, so it stays within the cycle the
        // new bitmap can scroll through.
        to %= BillboardPainter.period(wall, now);
        // Needs the old bitmap and old offset, so it must run before bitmap and offset are
        // overwritten below.
        BillboardPainter.step(serverLevel, worldPosition, backups, wall, old, offset, now, to, pixel);
        bitmap = now;
        shownSize = size;
        offset = to;
        setChanged();
    }

    // ------------------------------------------------------------------------------------------------
    // Server-side control: placing
    // ------------------------------------------------------------------------------------------------

    /**
     * Shows the text on the wall, starting at the wall's start offset, and starts scrolling it.
     *
     * @return the feedback to show the player
     */
    public Component go() {
        return start(BillboardPainter::startOffset);
    }

    /**
     * Shows the text on the wall, starting at the given column, and starts scrolling it.
     *
     * @param column a pixel column, clamped to the wall's width
     * @return the feedback to show the player
     */
    public Component goAt(int column) {
        // Turns a column into an offset counted from the wall's right edge. For example, on a wall
        // 40 wide, column 10 gives 30, column 40 or more gives 0, and a negative column gives 40.
        return start(wall -> wall.width() - Math.clamp(column, 0, wall.width()));
    }

    /**
     * Scrolls the text through once, then restores the wall.
     * <p>
     * If no message is shown, the text is placed first at offset {@code 0}.
     */
    public Component runOff() {
        // A picture on the wall, or an empty wall, needs the message placed first, starting at
        // offset 0.
        if (pictureShown || !isShowing()) {
            Component placed = start(wall -> 0);
            // start changes running only when it succeeds. A failure with nothing running
            // therefore returns start's error. A success, or a message already running, falls
            // through and is marked to run off.
            if (!running) {
                return placed;
            }
        }
        running = true;
        once = true;
        setChanged();
        return Component.translatable("message.billboard.running_off");
    }

    /**
     * Reads the wand in the engine and checks that it marks a valid wall next to this machine.
     *
     * @return the wall, or an error message to show instead
     */
    public Wall.Result wandWall() {
        ItemStack wand = items.getItem(SLOT_WAND);
        // A missing level is reported the same way as a missing wand.
        if (!isValidWand(wand) || level == null) {
            return Wall.Result.fail(Component.translatable("message.billboard.need_wand"));
        }
        Component problem = wandProblem(wand, level, worldPosition);
        if (problem != null) {
            return Wall.Result.fail(problem);
        }
        WandCorners corners = wand.getOrDefault(ModComponents.WAND_CORNERS, WandCorners.EMPTY);
        // The corners are complete here, because wandProblem returned null.
        return Wall.of(corners.first().orElseThrow().pos(), corners.second().orElseThrow().pos(), worldPosition);
    }

    /**
     * Backs up the wall, paints the text on it and starts scrolling.
     *
     * @param firstOffset the starting offset, given the wall
     * @return the feedback to show the player
     */
    private Component start(ToIntFunction<Wall> firstOffset) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return Component.empty();
        }
        Wall.Result wall = checkWall(serverLevel);
        if (!wall.isOk()) {
            return wall.error();
        }
        ItemStack block = pixelSample.getItem(0);
        if (!isValidPixel(block)) {
            return Component.translatable("message.billboard.need_pixel");
        }
        if (text.isBlank()) {
            return Component.translatable("message.billboard.need_text");
        }

        Wall currentWall = wall.wall();
        BackupData backups = BackupData.get(serverLevel);
        // Restore first, so the new backup holds the wall's original content, not whatever we replaced last time.
        backups.restore(serverLevel, worldPosition);
        backups.backup(serverLevel, worldPosition, currentWall);

        pictureShown = false;
        picture = null;
        shownText = text;
        shownSize = size;
        bitmap = BillboardFont.render(shownText, shownSize);
        // isValidPixel above accepted only a BlockItem, so this cast holds.
        pixel = ((BlockItem) block.getItem()).getBlock().defaultBlockState();
        // The offset is taken before painting, because paint draws the first frame at this offset.
        offset = firstOffset.applyAsInt(currentWall);
        ticks = 0;
        once = false;

        BillboardPainter.paint(serverLevel, currentWall, bitmap, offset, pixel);
        running = true;
        setChanged();
        return Component.translatable("message.billboard.started", currentWall.width(), currentWall.height());
    }

    /** Gives the wall and every further problem with it, checked before anything is replaced. */
    private Wall.Result checkWall(ServerLevel level) {
        Wall.Result wall = wandWall();
        if (!wall.isOk()) {
            return wall;
        }
        // The overlap, loaded-chunk and block-entity checks all come before any restore or backup,
        // so a rejected wall leaves the world untouched.
        if (BackupData.get(level).overlapsOther(worldPosition, wall.wall())) {
            return Wall.Result.fail(Component.translatable("message.billboard.overlap"));
        }
        Optional<Component> unsafe = checkWallBlocks(level, wall.wall());
        if (unsafe.isPresent()) {
            return Wall.Result.fail(unsafe.get());
        }
        return wall;
    }

    /** The wall currently shown, or else the wall the wand marks. */
    public Wall.Result pictureWall() {
        if (!(level instanceof ServerLevel serverLevel)) {
            return Wall.Result.fail(Component.empty());
        }
        Wall shown = BackupData.get(serverLevel).wallOf(worldPosition);
        // A wall already shown takes precedence, even if the wand now marks another one.
        return shown != null ? new Wall.Result(shown, null) : wandWall();
    }

    /**
     * Renders the picture to the wall's size and shows it; see {@link PicturePlayer}.
     * <p>
     * A picture already on this same wall is swapped in place, without a restore or a fresh backup.
     */
    public Component showPicture(Picture.Source source, Picture.Fit fit,
                                 boolean dither, boolean loop) throws Picture.PictureException {
        if (!(level instanceof ServerLevel serverLevel)) {
            return Component.empty();
        }
        Wall.Result wall = checkWall(serverLevel);
        if (!wall.isOk()) {
            return wall.error();
        }
        Wall currentWall = wall.wall();
        Picture rendered = Picture.render(source, currentWall.width(), currentWall.height(),
            fit, dither, BlockColors.palette());
        install(serverLevel, currentWall, rendered, loop);
        return Component.translatable("message.billboard.picture_shown", currentWall.width(), currentWall.height());
    }

    /**
     * Draws received pixels into a region of the shown picture.
     * <p>
     * Without a picture, a blank one is installed on the wall first. The picture stops animating.
     *
     * @return the feedback to show the player
     */
    public Component drawPixels(int x, int y, int width, int height, byte[] pixels, int bytesPerPixel) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return Component.empty();
        }
        // Any non-null picture was installed through install(), so a wall check is needed only
        // when there is none yet.
        if (picture == null) {
            Wall.Result wall = checkWall(serverLevel);
            if (!wall.isOk()) {
                return wall.error();
            }
            Wall currentWall = wall.wall();
            install(serverLevel, currentWall,
                Picture.blank(currentWall.width(), currentWall.height(), BlockColors.palette()), false);
        }
        // Must follow the install above, which guarantees a non-null picture.
        picture = picture.still();
        picture.picture().blit(x, y, width, height, pixels, bytesPerPixel);
        // Marks the picture changed after the blit, so the new pixels reach the wall.
        picture.changed();
        return Component.translatable("message.billboard.drawn");
    }

    /**
     * Hands the rendered picture to a new {@link PicturePlayer}, passing on the previous player when the wall is
     * the same one already shown.
     */
    private void install(ServerLevel serverLevel, Wall wall, Picture rendered, boolean loop) {
        BackupData backups = BackupData.get(serverLevel);
        PicturePlayer old = null;
        // On the same wall, the backup still holds the original blocks. Restoring here would put
        // back the old blocks under the new picture, so only the player is passed on.
        if (wall.equals(backups.wallOf(worldPosition))) {
            old = picture;
        } else {
            // Restore first, so the new backup holds the wall's original content, like a message does.
            backups.restore(serverLevel, worldPosition);
            backups.backup(serverLevel, worldPosition, wall);
        }
        picture = new PicturePlayer(rendered, old, loop);
        pictureShown = true;
        // Stops the message scroll, so a later stop() or isRunning() refers to the picture.
        running = false;
        once = false;
        setChanged();
    }

    /** Whether the picture is still being painted. */
    public boolean isPainting() {
        return picture != null && picture.isPainting();
    }

    /** Plays a stopped picture. */
    public boolean play() {
        if (picture == null || !picture.play()) {
            // A missing picture and a refused play both report false.
            return false;
        }
        return true;
    }

    /**
     * The game ticks between two scroll steps, from the speed: two at the fastest setting, up to twenty at the
     * slowest.
     */
    private int interval() {
        // Speed is kept within 1..10, so this gives 20 ticks at speed 1, 12 at speed 5 and 2 at
        // speed 10. It is never zero.
        return 22 - 2 * speed;
    }

    /**
     * Ticks the engine: drops a pixel stack stored by an older version, then plays the picture or scrolls the
     * message, checking the sign once a second.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, BillboardEngineBlockEntity engine) {
        // Drops the old stack once and clears it, so it is dropped on a single tick only and is
        // saved as empty afterwards.
        if (!engine.legacyPixel.isEmpty()) {
            Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, engine.legacyPixel);
            engine.legacyPixel = ItemStack.EMPTY;
            engine.setChanged();
        }
        // A picture player takes precedence, so a message never scrolls while a picture is held.
        if (engine.picture != null && level instanceof ServerLevel serverLevel) {
            engine.tickPicture(serverLevel);
        } else if (engine.running && level instanceof ServerLevel serverLevel) {
            // Game time advances 20 ticks per second, so the sign is read once a second.
            if (level.getGameTime() % 20 == 0) {
                engine.followSign();
            }
            // followSign can restart the message through go(), so the flag is read again after it.
            if (engine.running) {
                engine.scroll(serverLevel);
            }
        }
    }

    // ------------------------------------------------------------------------------------------------
    // Sign
    // ------------------------------------------------------------------------------------------------

    /**
     * Whether a redstone signal reaches this engine from any side but the one the wall is on.
     */
    public boolean hasSignal() {
        if (level == null) {
            return false;
        }
        Direction screen = wallSide();
        for (Direction direction : Direction.values()) {
            // The wall's side is skipped so the wall itself never counts as a signal. With no
            // known wall side, all six sides are checked.
            if (direction != screen && level.hasSignal(worldPosition.relative(direction), direction)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The side the wall is on, to leave out of the redstone check: the shown wall's facing if it touches the
     * engine, otherwise the facing of the wand's wall, or {@code null}.
     */
    private Direction wallSide() {
        if (!(level instanceof ServerLevel serverLevel)) {
            return null;
        }
        Wall shown = BackupData.get(serverLevel).wallOf(worldPosition);
        if (shown != null) {
            // A shown wall that does not touch the engine leaves no side to skip. The wand's wall
            // is not consulted in that case.
            return shown.isTouchedBy(worldPosition) ? shown.facing() : null;
        }
        Wall.Result wall = wandWall();
        return wall.isOk() ? wall.wall().facing() : null;
    }

    /**
     * Follows the redstone state: when power arrives and no controller holds the engine, the sign's reading
     * becomes the text, and the text is shown unless it is already running.
     */
    public void setPowered(boolean nowPowered) {
        // Only a change of power acts, so a steady signal does not restart the message every
        // update.
        if (nowPowered == powered) {
            return;
        }
        powered = nowPowered;
        setChanged();
        if (powered && controller() == null) {
            String read = readSign();
            if (read != null) {
                signText = read;
                // A blank sign is still recorded as the last reading, but the previous text is
                // kept.
                if (!read.isBlank()) {
                    text = cleanText(read);
                }
            }
            // A message already running with the same text is left alone, so a repeated pulse does
            // not reset its offset.
            if (!running || !text.equals(shownText)) {
                go();
            }
        }
    }

    /** Shows the sign's text again if the sign changed, unless a controller holds the engine. */
    private void followSign() {
        if (controller() != null) {
            return;
        }
        String read = readSign();
        // Comparing with the last reading keeps an unchanged sign from restarting the message each
        // second.
        if (read == null || read.equals(signText)) {
            return;
        }
        signText = read;
        setChanged();
        // A sign turned blank only updates the reading. It does not restart or clear the wall.
        if (!read.isBlank()) {
            text = cleanText(read);
            go();
        }
    }

    /**
     * The front side of the first sign next to the engine, joined into one string; the back side only if the
     * front is empty.
     *
     * @return the reading, or {@code null} if no sign is next to the engine
     */
    private String readSign() {
        if (level == null) {
            return null;
        }
        for (Direction direction : Direction.values()) {
            // Sides are tried in Direction order, and only the first sign found is read, even if
            // another side holds one too.
            if (level.getBlockEntity(worldPosition.relative(direction)) instanceof SignBlockEntity sign) {
                String front = joinLines(sign.getText(SignTextSlot.FRONT));
                return front.isEmpty() ? joinLines(sign.getText(SignTextSlot.BACK)) : front;
            }
        }
        return null;
    }

    /** All non-empty lines of a side, separated by one blank. */
    private static String joinLines(SignText side) {
        StringBuilder joined = new StringBuilder();
        // Takes the unfiltered lines. Surrounding spaces are stripped and empty lines skipped, so
        // four lines "A", "", " B ", "" give "A B".
        for (Component line : side.getMessages(false)) {
            String content = line.getString().strip();
            if (!content.isEmpty()) {
                if (!joined.isEmpty()) {
                    joined.append(' ');
                }
                joined.append(content);
            }
        }
        return joined.toString();
    }

    /** Ticks the picture while its wall is loaded; drops the picture once its wall is gone. */
    private void tickPicture(ServerLevel level) {
        BackupData backups = BackupData.get(level);
        Wall wall = backups.wallOf(worldPosition);
        // A missing backup means the wall was restored, so the player is dropped and the engine
        // counts as showing nothing.
        if (wall == null) {
            picture = null;
            pictureShown = false;
            setChanged();
            return;
        }
        // While the wall is unloaded the picture keeps its state and simply does not advance.
        if (isLoaded(level, wall)) {
            picture.tick(level, worldPosition, backups, wall);
        }
    }

    /**
     * Moves the message by one column every {@link #interval()} ticks.
     * <p>
     * When running off, the wall is restored at the end of the period. Without a wall or a pixel block the
     * scroll stops.
     */
    private void scroll(ServerLevel level) {
        // Counts up to the interval before stepping, so the message moves one column every
        // interval() ticks.
        if (++ticks < interval()) {
            return;
        }
        ticks = 0;
        BackupData backups = BackupData.get(level);
        Wall wall = backups.wallOf(worldPosition);
        // A vanished backup or a missing pixel block stops the scroll for good, rather than
        // retrying every interval.
        if (wall == null || pixel == null) {
            running = false;
            setChanged();
            return;
        }
        // The counter has already been reset, so an unloaded wall waits a full interval before the
        // next try, without stopping the scroll.
        if (!isLoaded(level, wall)) {
            return;
        }
        if (bitmap == null) {
            bitmap = BillboardFont.render(shownText, shownSize);
        }
        int period = BillboardPainter.period(wall, bitmap);
        // When running off, the step that would wrap back to the start restores the wall instead.
        // For example, with a period of 50 the restore comes at offset 49.
        if (once && offset + 1 >= period) {
            restore();
            return;
        }
        // Outside a run-off, the offset wraps to 0 after the last column of the period.
        int next = (offset + 1) % period;
        BillboardPainter.step(level, worldPosition, backups, wall, bitmap, offset, next, pixel);
        offset = next;
        setChanged();
    }

    /**
     * Whether the wall's chunks are loaded, checked every 16 columns along the wall's first row and at its
     * last column.
     */
    private static boolean isLoaded(ServerLevel level, Wall wall) {
        // Samples one position per 16 columns along the first row only, plus the last column. For
        // example, a wall 40 wide is checked at columns 0, 16, 32 and 39.
        for (int column = 0; column < wall.width(); column += 16) {
            if (!level.isLoaded(wall.pixel(column, 0))) {
                return false;
            }
        }
        return level.isLoaded(wall.pixel(wall.width() - 1, 0));
    }

    /**
     * The first problem among the wall's blocks: an unloaded block, or a block entity that must not be replaced.
     */
    private Optional<Component> checkWallBlocks(ServerLevel level, Wall wall) {
        // Walks every block in the wall's box and reports the first problem only. An unloaded
        // block is reported before a block entity in the same position.
        for (BlockPos pos : BlockPos.betweenClosed(wall.min(), wall.max())) {
            if (!level.isLoaded(pos)) {
                return Optional.of(Component.translatable("message.billboard.not_loaded"));
            }
            if (level.getBlockEntity(pos) != null) {
                return Optional.of(Component.translatable("message.billboard.block_entity",
                    level.getBlockState(pos).getBlock().getName(), pos.getX(), pos.getY(), pos.getZ()));
            }
        }
        return Optional.empty();
    }

    /**
     * Stops a playing picture, or stops the message at its current frame; the wall keeps showing what is on it.
     */
    public Component stop() {
        // A playing picture is stopped first, and the message state is left untouched in that
        // case.
        if (picture != null && picture.isPlaying()) {
            picture.stop();
            return Component.translatable("message.billboard.stopped");
        }
        if (!running) {
            return Component.translatable("message.billboard.not_running");
        }
        running = false;
        once = false;
        setChanged();
        return Component.translatable("message.billboard.stopped");
    }

    // ------------------------------------------------------------------------------------------------
    // Restore
    // ------------------------------------------------------------------------------------------------

    /** Stops everything and restores the wall from its backup. */
    public Component restore() {
        running = false;
        once = false;
        picture = null;
        pictureShown = false;
        setChanged();
        // The message differs only by whether a backup existed. The flags are cleared either way.
        if (level instanceof ServerLevel serverLevel && BackupData.get(serverLevel).restore(serverLevel, worldPosition)) {
            return Component.translatable("message.billboard.restored");
        }
        return Component.translatable("message.billboard.nothing_to_restore");
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // Breaking the engine restores its wall and drops the wand and any legacy pixel stack.
        if (level instanceof ServerLevel serverLevel) {
            // Restores before the block entity goes, using the given position, so the backup keyed
            // to this engine is not left behind.
            BackupData.get(serverLevel).restore(serverLevel, pos);
            Containers.dropContents(serverLevel, pos, items);
            Containers.dropItemStack(serverLevel, pos.getX(), pos.getY(), pos.getZ(), legacyPixel);
            legacyPixel = ItemStack.EMPTY;
        }
    }

    // ------------------------------------------------------------------------------------------------
    // Persistence and menu
    // ------------------------------------------------------------------------------------------------

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Two slots, so that saves which kept the pixel in slot 1 of the item list still load it.
        NonNullList<ItemStack> stored = NonNullList.withSize(2, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(input, stored);
        items.setItem(SLOT_WAND, stored.get(SLOT_WAND));
        // A machine saved before the slot became a sample holds the material as an item stack: read it here and let
        // the tick drop it.
        legacyPixel = input.read("legacy_pixel", ItemStack.CODEC).orElse(stored.get(SLOT_PIXEL));
        // A saved sample wins; otherwise one of the legacy stack becomes the sample. sampleOf
        // drops anything that cannot be a pixel.
        pixelSample.setItem(0, sampleOf(input.read("pixel_sample", ItemStack.CODEC).orElse(legacyPixel)));
        // Loaded text is cleaned and numbers are clamped again, so saved data cannot exceed the
        // limits the setters keep.
        text = cleanText(input.getStringOr("text", ""));
        speed = Math.clamp(input.getIntOr("speed", 5), MIN_SPEED, MAX_SPEED);
        size = Math.clamp(input.getIntOr("size", 1), BillboardFont.MIN_SIZE, BillboardFont.MAX_SIZE);
        shownSize = Math.clamp(input.getIntOr("shown_size", 1), BillboardFont.MIN_SIZE, BillboardFont.MAX_SIZE);
        running = input.getBooleanOr("running", false);
        once = input.getBooleanOr("once", false);
        shownText = cleanText(input.getStringOr("shown_text", ""));
        pixel = input.read("pixel", BlockState.CODEC).orElse(null);
        // A negative stored offset is raised to 0. Values past the period are not checked here.
        offset = Math.max(0, input.getIntOr("offset", 0));
        powered = input.getBooleanOr("powered", false);
        signText = input.getStringOr("sign_text", "");
        pictureShown = input.getBooleanOr("picture", false);
        // Rebuilt from the shown text when next needed.
        bitmap = null;
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        ContainerHelper.saveAllItems(output, items.getItems());
        // An empty sample is not written, and on load it then falls back to the legacy stack or to
        // nothing.
        if (!pixelSample.isEmpty()) {
            output.store("pixel_sample", ItemStack.CODEC, pixelSample.getItem(0));
        }
        if (!legacyPixel.isEmpty()) {
            output.store("legacy_pixel", ItemStack.CODEC, legacyPixel);
        }
        output.putString("text", text);
        output.putInt("speed", speed);
        output.putInt("size", size);
        output.putInt("shown_size", shownSize);
        output.putBoolean("running", running);
        output.putBoolean("once", once);
        output.putString("shown_text", shownText);
        if (pixel != null) {
            output.store("pixel", BlockState.CODEC, pixel);
        }
        output.putInt("offset", offset);
        output.putBoolean("powered", powered);
        output.putString("sign_text", signText);
        output.putBoolean("picture", pictureShown);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.billboard.billboard_engine");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new BillboardEngineMenu(containerId, inventory, items, pixelSample, data, this);
    }

    @Override
    public BillboardEngineMenu.OpenData getScreenOpeningData(ServerPlayer player) {
        // The client receives the position and the current text when the menu opens.
        return new BillboardEngineMenu.OpenData(worldPosition, text);
    }

    // ------------------------------------------------------------------------------------------------
    // State queries for the GUI
    // ------------------------------------------------------------------------------------------------

    /** The current text, as typed (or as last read from the sign). */
    public String text() {
        return text;
    }

    /**
     * Whether the wall already shows {@code text} still at its start offset, with the current size and the pixel
     * sample's block, and no picture.
     */
    public boolean showsStill(String text) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return false;
        }
        Wall shown = BackupData.get(serverLevel).wallOf(worldPosition);
        ItemStack block = pixelSample();
        // The text is cleaned before comparing, because shownText was stored cleaned.
        return shown != null
            && offset == BillboardPainter.startOffset(shown)
            && !running
            && !pictureShown
            && isShowing()
            && pixel != null
            && shownText.equals(cleanText(text))
            && shownSize == size
            && block.getItem() instanceof BlockItem blockItem
            && blockItem.getBlock().defaultBlockState().equals(pixel);
    }

    /** The speed from 1 to 10, higher is faster. */
    public int speed() {
        return speed;
    }

    /** The size from 1 to 9. */
    public int size() {
        return size;
    }

    /** Whether something runs: a picture playing, or else a message scrolling. */
    public boolean isRunning() {
        return picture != null ? picture.isPlaying() : running;
    }

    /** Whether a picture is on the wall. */
    public boolean isShowingPicture() {
        return pictureShown && isShowing();
    }

    /** Whether the scroll runs through once and then restores the wall. */
    public boolean isRunningOff() {
        return running && once;
    }

    /** The controller holding this engine, or {@code null}; an inactive one is dropped first. */
    public EngineController controller() {
        // An inactive controller is cleared lazily, on any read through this method.
        if (controller != null && !controller.isActive()) {
            controller = null;
        }
        return controller;
    }

    /**
     * Lets {@code claim} hold this engine, unless another active controller already does.
     *
     * @return whether {@code claim} now holds the engine
     */
    public boolean claim(EngineController claim) {
        EngineController held = controller();
        // The holder claiming again succeeds, so a claim can be repeated.
        if (held != null && !held.equals(claim)) {
            return false;
        }
        controller = claim;
        return true;
    }

    /** Releases the engine; a no-op for a controller that does not hold it. */
    public boolean release(EngineController claim) {
        // Reads the field directly, so the holder can release even after it became inactive.
        if (controller != null && controller.equals(claim)) {
            controller = null;
            return true;
        }
        return false;
    }

    /** The pixel sample: at most one of the material. */
    public ItemStack pixelSample() {
        return pixelSample.getItem(0);
    }

    /** Replaces the sample's material, keeping only a block that may be a pixel. */
    public void setPixelSample(ItemStack picked) {
        // Marked changed explicitly, so a sample set from code is saved like one placed through
        // the menu.
        pixelSample.setItem(0, sampleOf(picked));
        pixelSample.setChanged();
    }

    /** Whether the wall shows something, i.e. a backup exists for this engine. */
    public boolean isShowingAnything() {
        return isShowing();
    }

}
