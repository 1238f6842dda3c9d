// Stand-in for Minecraft's AbstractContainerScreen: the screen of a client menu, its image centred at leftPos/topPos
// with the slots on it. Slot clicks and hotbar keys go to the paired server menu as the game's clicks.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    private static final int LABEL_COLOR = 0xFF404040;

    public final T menu;
    protected final int imageWidth;
    protected final int imageHeight;
    /** The image's top left corner on the screen, set by init; public so the host can aim at slots. */
    public int leftPos;
    public int topPos;
    protected int titleLabelY = 6;
    protected int inventoryLabelY;
    /** The slot under the mouse in the last frame, or null. */
    protected Slot hoveredSlot;

    protected AbstractContainerScreen(T menu, Inventory inventory, Component title, int imageWidth, int imageHeight) {
        super(title);
        this.menu = menu;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.inventoryLabelY = imageHeight - 94;
    }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    /** After escape and the focused widget: the inventory key E closes, a key 1 to 9 swaps the hovered slot with that hotbar slot. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (super.keyPressed(event)) return true;
        if (event.key() == 'E') {
            onClose();
            return true;
        }
        if (hoveredSlot != null && event.key() >= '1' && event.key() <= '9') {
            slotClicked(hoveredSlot, event.key() - '1', ContainerInput.SWAP);
            return true;
        }
        return false;
    }

    /** A click no widget takes clicks the slot under the mouse; with shift held it is a quick move. */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (super.mouseClicked(event, doubleClick)) return true;
        Slot slot = slotAt(event.x(), event.y());
        if (slot == null) return false;
        slotClicked(slot, event.button(), Minecraft.getInstance().hasShiftDown() ? ContainerInput.QUICK_MOVE : ContainerInput.PICKUP);
        return true;
    }

    /** The click goes to the server player's menu if that is still this screen's menu; its changes then reach the client. */
    private void slotClicked(Slot slot, int button, ContainerInput input) {
        ServerPlayer player = Minecraft.getInstance().serverPlayer();
        AbstractContainerMenu serverMenu = player.containerMenu;
        if (serverMenu == null || serverMenu.containerId != menu.containerId) return;
        serverMenu.clicked(slot.index, button, input, player);
        serverMenu.broadcastChanges();
    }

    private Slot slotAt(double x, double y) {
        for (Slot slot : menu.slots) {
            if (x >= leftPos + slot.x && x < leftPos + slot.x + 16 && y >= topPos + slot.y && y < topPos + slot.y + 16) return slot;
        }
        return null;
    }

    /** Closes the menu on the server, then the screen. */
    @Override
    public void onClose() {
        Minecraft.getInstance().serverPlayer().closeContainer();
        super.onClose();
    }

    @Override
    public void tick() {
        containerTick();
    }

    protected void containerTick() {
    }

    /** One frame: background and widgets, then the slots, the labels and the tooltips; the hovered slot follows the mouse. */
    @Override
    public void extract(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extract(graphics, mouseX, mouseY, partialTick);
        hoveredSlot = slotAt(mouseX, mouseY);
        for (Slot slot : menu.slots) extractSlot(graphics, slot, mouseX, mouseY);
        extractLabels(graphics, mouseX, mouseY);
        extractTooltip(graphics, mouseX, mouseY);
    }

    /** A slot's item is a picture, so nothing of it is kept. */
    protected void extractSlot(GuiGraphicsExtractor graphics, Slot slot, int mouseX, int mouseY) {
    }

    /** The title and the inventory's label, placed relative to the image. */
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.text(font, title, 8, titleLabelY, LABEL_COLOR, false);
        graphics.text(font, Component.translatable("container.inventory"), 8, inventoryLabelY, LABEL_COLOR, false);
    }

    /** Over a slot with an item, while nothing is carried, the item's tooltip. */
    protected void extractTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (hoveredSlot != null && hoveredSlot.hasItem() && menu.getCarried().isEmpty()) {
            graphics.setComponentTooltipForNextFrame(font, Minecraft.getInstance().tooltipOf(hoveredSlot.getItem()), mouseX, mouseY);
        }
    }
}
