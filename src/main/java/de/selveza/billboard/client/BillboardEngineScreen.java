package de.selveza.billboard.client;

import de.selveza.billboard.Billboard;
import de.selveza.billboard.block.BillboardEngineBlockEntity;
import de.selveza.billboard.menu.BillboardEngineMenu;
import de.selveza.billboard.net.EngineActionPayload;
import de.selveza.billboard.net.PixelSamplePayload;
import de.selveza.billboard.wall.BillboardFont;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The billboard engine's settings screen: text, speed and size, the go/stop/restore buttons, a
 * state word in the header and the server's last status message at the bottom.
 */
public class BillboardEngineScreen extends AbstractContainerScreen<BillboardEngineMenu>
{
    private static final Identifier BACKGROUND = Billboard.id("textures/gui/billboard_engine.png");

    /** 0xFF404040 — dark gray, used for the idle state word. */
    private static final int LABEL_COLOR = 0xFF404040;

    /** The y of the status line at the bottom. */
    private static final int STATUS_Y = 108;

    private EditBox textBox;
    private final List<AbstractWidget> settings = new ArrayList<>();

    /** The chosen speed; negative until the first change. */
    private int speed;

    /** The chosen size; negative until the first change. */
    private int size;

    /** The last status message from the server; empty when none. */
    private Component status = Component.empty();

    public BillboardEngineScreen(BillboardEngineMenu menu, Inventory inventory, Component title)
    {
        // The image is 176 by 212 pixels. STATUS_Y and inventoryLabelY are placed inside that
        // height.
        super(menu, inventory, title, 176, 212);
        this.inventoryLabelY = 119;
        // -1 marks "not changed yet": until then, currentSpeed and currentSize read the menu's
        // values.
        this.speed = -1;
        this.size = -1;
    }

    @Override
    protected void init()
    {
        super.init();

        // init runs again when the screen is resized. Taking the old box's value keeps typed text,
        // so only the first init uses the menu's text.
        String oldText = textBox != null ? textBox.getValue() : menu.initialText();
        textBox = new EditBox(font, leftPos + 8, topPos + 18,
                              160, 18, Component.translatable("gui.billboard.text"));
        // The same limit EngineControl enforces on text from scripts.
        textBox.setMaxLength(BillboardEngineBlockEntity.MAX_TEXT_LENGTH);
        textBox.setHint(Component.translatable("gui.billboard.text_hint"));
        textBox.setValue(oldText);
        addRenderableWidget(textBox);
        // Cleared because init rebuilds every widget; otherwise the lock loop would keep toggling
        // widgets from the previous init.
        settings.clear();
        settings.add(textBox);

        settings.add(addRenderableWidget(Button.builder(Component.literal("-"), b -> changeSpeed(-1))
                .bounds(leftPos + 56, topPos + 41,
                        16, 18).build()));
        settings.add(addRenderableWidget(Button.builder(Component.literal("+"), b -> changeSpeed(1))
                .bounds(leftPos + 152, topPos + 41,
                        16, 18).build()));
        settings.add(addRenderableWidget(Button.builder(Component.literal("-"), b -> changeSize(-1))
                .bounds(leftPos + 56, topPos + 63,
                        16, 18).build()));
        settings.add(addRenderableWidget(Button.builder(Component.literal("+"), b -> changeSize(1))
                .bounds(leftPos + 152, topPos + 63,
                        16, 18).build()));

        settings.add(addRenderableWidget(Button.builder(Component.translatable("gui.billboard.go"),
                b -> send(EngineActionPayload.Action.GO))
                .bounds(leftPos + 8, topPos + 86,
                        50, 18).build()));
        // Stop and restore are not added to settings, so they stay usable while a program holds
        // the engine.
        addRenderableWidget(Button.builder(Component.translatable("gui.billboard.stop"),
                b -> send(EngineActionPayload.Action.STOP))
                .bounds(leftPos + 63, topPos + 86,
                        50, 18).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.billboard.restore"),
                b -> send(EngineActionPayload.Action.RESTORE))
                .bounds(leftPos + 118, topPos + 86,
                        50, 18).build());
    }

    @Override
    protected void setInitialFocus()
    {
        setInitialFocus(textBox);
    }

    private int currentSpeed()
    {
        // The menu's value is clamped for display and sending, so a synced 0 shows and sends as 1.
        // speed itself stays -1 until a button is pressed.
        return speed < 0 ? Math.clamp(menu.speed(), BillboardEngineBlockEntity.MIN_SPEED, BillboardEngineBlockEntity.MAX_SPEED) : speed;
    }

    private void changeSpeed(int delta)
    {
        // At the bound the value stays put (10 + 1 stays 10), but SAVE is still sent.
        speed = Math.clamp(currentSpeed() + delta, BillboardEngineBlockEntity.MIN_SPEED, BillboardEngineBlockEntity.MAX_SPEED);
        send(EngineActionPayload.Action.SAVE);
    }

    private int currentSize()
    {
        return size < 0 ? Math.clamp(menu.size(), BillboardFont.MIN_SIZE, BillboardFont.MAX_SIZE) : size;
    }

    private void changeSize(int delta)
    {
        size = Math.clamp(currentSize() + delta, BillboardFont.MIN_SIZE, BillboardFont.MAX_SIZE);
        send(EngineActionPayload.Action.SAVE);
    }

    private void send(EngineActionPayload.Action action)
    {
        // Every action carries the full current text, speed and size, so GO and the others also
        // store whatever the screen shows.
        ClientPlayNetworking.send(new EngineActionPayload(action, textBox.getValue(), currentSpeed(), currentSize()));
    }

    /** The pixel slot's rectangle on the screen. */
    public Rect2i pixelSlotArea()
    {
        return new Rect2i(leftPos + BillboardEngineMenu.PIXEL_X, topPos + BillboardEngineMenu.SLOTS_Y, 16, 16);
    }

    /**
     * Set the pixel sample from a picked item: shown at once through the menu and sent to the server.
     * Items that are not valid pixels are ignored.
     */
    public void choosePixel(ItemStack stack)
    {
        // A stack that is not a valid pixel is ignored silently. A valid one is shown in the menu
        // before the server has answered.
        if (BillboardEngineBlockEntity.isValidPixel(stack))
        {
            menu.setPixelSample(stack);
            ClientPlayNetworking.send(new PixelSamplePayload(BuiltInRegistries.ITEM.getKey(stack.getItem())));
        }
    }

    /** A status message from the server, shown on the line at the bottom. */
    public void setStatus(Component message)
    {
        status = message;
    }

    @Override
    public boolean keyPressed(KeyEvent event)
    {
        // Escape always goes to the screen; other keys go to the focused text box first.
        if (event.isEscape()) return super.keyPressed(event);
        // While the box has focus, keys it handles or can take as input stop here, so typing a
        // letter bound to an inventory key does not close the screen.
        if (textBox.isFocused() && (textBox.keyPressed(event) || textBox.canConsumeInput()))
            return true;
        return super.keyPressed(event);
    }

    @Override
    public void onClose()
    {
        // Save the settings on close.
        send(EngineActionPayload.Action.SAVE);
        // SAVE is sent before super.onClose, while the text box still holds the typed value.
        super.onClose();
    }

    @Override
    protected void containerTick()
    {
        super.containerTick();

        // While a program holds the engine, the settings are locked. (The slots stay usable.)
        boolean free = !menu.isClaimed();
        // Runs every tick, so the lock follows claim changes while the screen is open.
        for (AbstractWidget widget : settings) widget.active = free;
        if (textBox != null) textBox.setEditable(free);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick)
    {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        graphics.blit(RenderPipelines.GUI_TEXTURED, BACKGROUND, leftPos, topPos,
                      0, 0, imageWidth, imageHeight, 256, 256);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY)
    {
        super.extractLabels(graphics, mouseX, mouseY);

        // Speed and size values, centered between their steppers.
        graphics.centeredText(font, Component.translatable("gui.billboard.speed", currentSpeed()),
                              112, 46, 0xFFFFFFFF);
        graphics.centeredText(font, Component.translatable("gui.billboard.size", currentSize()),
                              112, 68, 0xFFFFFFFF);

        // Header state word, right-aligned on the title line.
        Component state;
        int stateColor;
        if (menu.isClaimed())
        {
            state = Component.translatable("gui.billboard.state_claimed");
            stateColor = 0xFF2050A0;
        }
        else if (menu.isShowing() && menu.isRunning())
        {
            state = Component.translatable("gui.billboard.state_running");
            stateColor = 0xFF207020;
        }
        else if (menu.isShowing())
        {
            state = Component.translatable("gui.billboard.state_stopped");
            stateColor = 0xFF806000;
        }
        else
        {
            state = Component.translatable("gui.billboard.state_idle");
            stateColor = LABEL_COLOR;
        }
        // Right edge 8 pixels inside the image: x = imageWidth - 8 - width of the word.
        graphics.text(font, state, imageWidth - 8 - font.width(state), titleLabelY, stateColor, false);

        // The server's last status message. Over-long messages are cut (the tooltip shows them whole).
        if (!status.getString().isEmpty())
        {
            String line = status.getString();
            int maxWidth = imageWidth - 16;
            if (font.width(line) > maxWidth)
                line = font.plainSubstrByWidth(line, maxWidth - font.width("...")).stripTrailing() + "...";
            graphics.text(font, line, 8, STATUS_Y, 0xFF802020, false);
        }
    }

    @Override
    protected void extractSlot(GuiGraphicsExtractor graphics, Slot slot, int mouseX, int mouseY)
    {
        super.extractSlot(graphics, slot, mouseX, mouseY);
        // Only slot index 1, the pixel slot, gets the tint.
        if (slot.index == BillboardEngineBlockEntity.SLOT_PIXEL && slot.hasItem())
        {
            // Sample block: a gray tint over it.
            graphics.nextStratum();
            graphics.fill(slot.x, slot.y, slot.x + 16, slot.y + 16, 0x808B8B8B);
        }
    }

    @Override
    protected void extractTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY)
    {
        // The sample tooltip appears only when nothing is carried; otherwise the default item
        // tooltip is used.
        if (hoveredSlot != null && hoveredSlot.index == BillboardEngineBlockEntity.SLOT_PIXEL
            && hoveredSlot.hasItem() && menu.getCarried().isEmpty())
        {
            graphics.setComponentTooltipForNextFrame(font, List.of(
                    hoveredSlot.getItem().getHoverName(),
                    Component.translatable("gui.billboard.sample_1").withStyle(ChatFormatting.GRAY),
                    Component.translatable("gui.billboard.sample_2").withStyle(ChatFormatting.GRAY)),
                mouseX, mouseY);
        }
        else
        {
            super.extractTooltip(graphics, mouseX, mouseY);
        }

        // Empty slots explain what goes in them, unless a stack is carried.
        if (hoveredSlot != null && !hoveredSlot.hasItem() && menu.getCarried().isEmpty())
        {
            if (hoveredSlot.index == BillboardEngineBlockEntity.SLOT_WAND)
            {
                graphics.setTooltipForNextFrame(Component.translatable("gui.billboard.slot_wand"), mouseX, mouseY);
            }
            else if (hoveredSlot.index == BillboardEngineBlockEntity.SLOT_PIXEL)
            {
                graphics.setTooltipForNextFrame(Component.translatable("gui.billboard.slot_pixel"), mouseX, mouseY);
            }
        }

        // Hovering the size label explains it.
        if (mouseX >= leftPos + 73
            && mouseX < leftPos + 152
            && mouseY >= topPos + 63
            && mouseY < topPos + 81)
        {
            graphics.setTooltipForNextFrame(Component.translatable("gui.billboard.size_tooltip"), mouseX, mouseY);
        }

        // Status message overflowing the line: the tooltip shows it whole.
        if (!status.getString().isEmpty()
            && mouseY >= topPos + STATUS_Y && mouseY < topPos + STATUS_Y + 9
            && font.width(status) > imageWidth - 16)
        {
            graphics.setTooltipForNextFrame(status, mouseX, mouseY);
        }
    }
}
