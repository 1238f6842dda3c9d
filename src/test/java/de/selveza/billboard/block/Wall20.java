package de.selveza.billboard.block;

import de.selveza.billboard.Host;
import de.selveza.billboard.ModBlocks;
import de.selveza.billboard.ModComponents;
import de.selveza.billboard.ModItems;
import de.selveza.billboard.item.WandCorners;
import de.selveza.billboard.menu.BillboardEngineMenu;
import de.selveza.billboard.net.EngineActionPayload;
import de.selveza.billboard.wall.BillboardFont;
import de.selveza.billboard.wall.BillboardPainter;
import de.selveza.billboard.wall.Wall;

import java.util.Optional;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** A stand-in world with an engine at 0 64 0 and a 20 x 9 stone wall in front of it, south, at z = 1. */
public class Wall20 {
    public static final BlockPos ENGINE = new BlockPos(0, 64, 0);
    public static final BlockPos FROM = new BlockPos(-10, 60, 1);
    public static final BlockPos TO = new BlockPos(9, 68, 1);

    public final Host host;
    public final BillboardEngineBlockEntity engine;
    public final Wall wall = Wall.of(FROM, TO, ENGINE).wall();

    public Wall20() {
        this(new Host(), true);
    }

    private Wall20(Host host, boolean build) {
        this.host = host;
        host.fill(FROM, TO, Blocks.STONE);
        host.set(ENGINE, ModBlocks.BILLBOARD_ENGINE);
        engine = (BillboardEngineBlockEntity) host.level.getBlockEntity(ENGINE);
    }

    /** The same place in a world that already has it, such as a loaded one. */
    public Wall20(Host host) {
        this.host = host;
        engine = (BillboardEngineBlockEntity) host.level.getBlockEntity(ENGINE);
    }

    public static ItemStack wand(BlockPos first, BlockPos second) {
        ItemStack wand = new ItemStack(ModItems.SELECTOR_WAND);
        wand.set(ModComponents.WAND_CORNERS, new WandCorners(Optional.of(GlobalPos.of(Level.OVERWORLD, first)),
                Optional.ofNullable(second).map(pos -> GlobalPos.of(Level.OVERWORLD, pos))));
        return wand;
    }

    /** Opens the engine with an empty hand (hotbar slot 8). */
    public BillboardEngineMenu open() {
        host.player.getInventory().setSelectedSlot(8);
        host.player.useItemOn(InteractionHand.MAIN_HAND, ENGINE, Direction.NORTH);
        return (BillboardEngineMenu) host.player.containerMenu;
    }

    /** Hotbar slot 0 as the menu numbers it. */
    public static final int HOTBAR_0 = 29;

    /** Puts the stack into hotbar slot 0 and shift-clicks it in the open menu. */
    public void shiftClickIn(ItemStack stack) {
        host.player.getInventory().setItem(0, stack);
        host.player.containerMenu.clicked(HOTBAR_0, 0, ContainerInput.QUICK_MOVE, host.player);
    }

    /** A wall ready to go: the menu open, the wand in it and red wool as the pixel. */
    public BillboardEngineMenu ready() {
        BillboardEngineMenu menu = open();
        shiftClickIn(wand(FROM, TO));
        shiftClickIn(new ItemStack(Blocks.RED_WOOL));
        return menu;
    }

    public void send(EngineActionPayload.Action action, String text, int speed, int size) {
        ClientPlayNetworking.send(new EngineActionPayload(action, text, speed, size));
    }

    /** Whether the wall shows exactly the text at that offset and size: lit pixels red, the rest stone. */
    public boolean shows(String text, int size, int offset) {
        boolean[][] bitmap = BillboardFont.render(text, size);
        int top = Math.max(0, (wall.height() - bitmap[0].length) / 2);
        for (int column = 0; column < wall.width(); column++) {
            for (int row = 0; row < wall.height(); row++) {
                int textColumn = column + offset - wall.width();
                boolean lit = row >= top && row - top < bitmap[0].length && textColumn >= 0 && textColumn < bitmap.length
                        && bitmap[textColumn][row - top];
                Block expected = lit ? Blocks.RED_WOOL : Blocks.STONE;
                if (host.level.getBlockState(wall.pixel(column, row)).getBlock() != expected) return false;
            }
        }
        return true;
    }

    public boolean showsAtStart(String text, int size) {
        return shows(text, size, BillboardPainter.startOffset(wall));
    }

    /** Whether every block of the wall is stone again. */
    public boolean restored() {
        for (BlockPos pos : BlockPos.betweenClosed(FROM, TO)) {
            if (host.level.getBlockState(pos).getBlock() != Blocks.STONE) return false;
        }
        return true;
    }

    /** A controller a test can switch off. */
    public static final class Holder implements EngineController {
        public boolean active = true;

        @Override
        public String describe() {
            return "test";
        }

        @Override
        public boolean isActive() {
            return active;
        }
    }
}
