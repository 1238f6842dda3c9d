package de.selveza.billboard.menu;

import de.selveza.billboard.ModMenus;
import de.selveza.billboard.block.BillboardEngineBlockEntity;
import de.selveza.billboard.net.EngineStatusPayload;

import io.netty.buffer.ByteBuf;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** The GUI: wand + pixel sample + player inventory, plus the engine's live values. */
public class BillboardEngineMenu extends AbstractContainerMenu {
    /**
     * GUI pixel coordinates for the two engine slots and the top of the player inventory grid.
     */
    public static final int WAND_X = 8;
    public static final int PIXEL_X = 30;
    public static final int SLOTS_Y = 42;
    public static final int INVENTORY_Y = 130;

    /** what the client needs to open the GUI: the engine, and its current text */
    public record OpenData(BlockPos pos, String text) {
        /**
         * The text is capped at 256 UTF-8 characters, so a longer string cannot be encoded or
         * decoded.
         */
        public static final StreamCodec<ByteBuf, OpenData> STREAM_CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, OpenData::pos,
                ByteBufCodecs.stringUtf8(256), OpenData::text,
                OpenData::new);
    }

    private final Container container;
    private final Container pixelSample;
    private final ContainerData data;
    private final BillboardEngineBlockEntity engine;
    private final String initialText;

    /**
     * Holds the game time of the last warning sent, so a rejected wand produces at most one
     * message per tick.
     */
    private long lastWarning = -1; // de-dupes the wand warnings: mayPlace gets called several times

    public BillboardEngineMenu(int containerId, Inventory inventory, OpenData data) {
        // On the client there is no engine, so empty one-slot containers and a five-int data
        // holder stand in until the server's slot and data updates fill them.
        this(containerId, inventory, new SimpleContainer(1), new SimpleContainer(1), new SimpleContainerData(5), null, data.pos(),
                data.text());
    }

    public BillboardEngineMenu(int containerId, Inventory inventory, Container container, Container pixelSample,
            ContainerData data, BillboardEngineBlockEntity engine) {
        // The server sends the text through OpenData, so the server-side menu keeps an empty
        // initial text.
        this(containerId, inventory, container, pixelSample, data, engine, engine.getBlockPos(), "");
    }

    private BillboardEngineMenu(
            int containerId,
            Inventory inventory,
            Container container,
            Container pixelSample,
            ContainerData data,
            BillboardEngineBlockEntity engine,
            BlockPos enginePos,
            String initialText) {
        super(ModMenus.BILLBOARD_ENGINE, containerId);
        // These checks and the data count of 5 must match the engine's containers and the indices
        // read by speed, isShowing, isRunning, size and isClaimed.
        checkContainerSize(container, 1);
        checkContainerSize(pixelSample, 1);
        checkContainerDataCount(data, 5);
        this.container = container;
        this.pixelSample = pixelSample;
        this.data = data;
        this.engine = engine;
        this.initialText = initialText;

        addSlot(new Slot(container, 0, WAND_X, SLOTS_Y) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                if (!BillboardEngineBlockEntity.isValidWand(stack)) return false;
                // wandProblem judges the wand against this engine's position; a null result means
                // it is acceptable.
                Component problem = BillboardEngineBlockEntity.wandProblem(stack, inventory.player.level(), enginePos);
                if (problem == null) return true;

                // tell the player why the wand was rejected, at most once per tick
                if (inventory.player instanceof ServerPlayer player && player.level().getGameTime() != lastWarning) {
                    lastWarning = player.level().getGameTime();
                    tell(player, problem);
                }
                return false;
            }

            @Override
            public int getMaxStackSize() {
                return 1;
            }
        });

        addSlot(new Slot(pixelSample, 0, PIXEL_X, SLOTS_Y) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                // Refusing placement also stops vanilla swap and drag from putting a real item
                // here.
                return false; // set by clicking with a pixel, a hotbar key or the palette
            }

            @Override
            public boolean mayPickup(Player player) {
                return false;
            }
        });

        // Adds the player's inventory and hotbar after the two engine slots, which puts them at
        // index 2 and up, the range quickMoveStack sends the wand to.
        addStandardInventorySlots(inventory, 8, INVENTORY_Y);
        // Registers the five ints so the server keeps the client's copy of the engine values
        // current.
        addDataSlots(data);
    }

    /** shows a message as an overlay on the player's screen, and in their chat too */
    public static void tell(ServerPlayer player, Component message) {
        // Sends the notice twice: once as a packet the open screen paints as an overlay, and once
        // as a chat message.
        ServerPlayNetworking.send(player, new EngineStatusPayload(message));
        player.sendSystemMessage(message);
    }

    /** the engine itself; null on the client */
    public BillboardEngineBlockEntity engine() {
        return engine;
    }

    /** the text this menu was opened with, for the client's GUI */
    public String initialText() {
        return initialText;
    }

    public int speed() {
        // Data layout: 0 speed, 1 showing flag, 2 running flag, 3 size, 4 claimed flag. The flags
        // count any nonzero value as true.
        return data.get(0);
    }

    public int size() {
        return data.get(3);
    }

    public boolean isShowing() {
        return data.get(1) != 0;
    }

    public boolean isRunning() {
        return data.get(2) != 0;
    }

    public boolean isClaimed() {
        return data.get(4) != 0;
    }

    @Override
    public boolean stillValid(Player player) {
        return container.stillValid(player);
    }

    /** sets the pixel sample */
    public void setPixelSample(ItemStack stack) {
        pixelSample.setItem(0, BillboardEngineBlockEntity.sampleOf(stack));
        pixelSample.setChanged();
    }

    @Override
    public void clicked(int slotIndex, int button, ContainerInput containerInput, Player player) {
        // Only clicks on the sample slot are handled here; every other slot keeps the vanilla
        // behaviour.
        if (slotIndex != BillboardEngineBlockEntity.SLOT_PIXEL) {
            super.clicked(slotIndex, button, containerInput, player);
            return;
        }
        switch (containerInput) {
            case SWAP -> {
                // a hotbar key over the sample slot copies that hotbar pixel
                ItemStack stack = player.getInventory().getItem(button);
                if (BillboardEngineBlockEntity.isValidPixel(stack)) {
                    setPixelSample(stack);
                }
            }
            case PICKUP -> {
                // click with a pixel on the cursor to set the sample; an empty cursor clears it
                ItemStack carried = getCarried();
                if (carried.isEmpty() || BillboardEngineBlockEntity.isValidPixel(carried)) {
                    setPixelSample(carried);
                }
            }
            // Shift-clicking the sample slot clears it.
            case QUICK_MOVE -> setPixelSample(ItemStack.EMPTY);
            default -> {}
        }
    }

    @Override
    public boolean canDragTo(Slot slot) {
        // Excluding the sample slot from drag-splitting keeps spread items out of a slot that only
        // ever holds copies.
        if (slot.index == BillboardEngineBlockEntity.SLOT_PIXEL) return false;
        return super.canDragTo(slot);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        ItemStack moved = ItemStack.EMPTY;
        Slot slot = slots.get(slotIndex);
        // Returning EMPTY tells the vanilla shift-click loop to stop trying this slot.
        if (slot == null || !slot.hasItem()) return moved;

        ItemStack stack = slot.getItem();
        moved = stack.copy();

        if (slotIndex == BillboardEngineBlockEntity.SLOT_WAND) { // wand out
            // Moves the wand into the inventory range, starting from the end (the hotbar). If
            // nothing fits, the wand stays put.
            if (!moveItemStackTo(stack, 2, slots.size(), true)) return ItemStack.EMPTY;
        } else { // shift-click sends the wand into the socket; a pixel sets the colour
            if (BillboardEngineBlockEntity.isValidWand(stack)) {
                // Slot 0 is the wand socket. Its mayPlace still runs, so an unusable wand is
                // refused.
                if (!moveItemStackTo(stack, 0, 1, false)) return ItemStack.EMPTY;
            } else if (BillboardEngineBlockEntity.isValidPixel(stack)) {
                setPixelSample(stack); // never actually leaves the inventory
                return ItemStack.EMPTY;
            } else return ItemStack.EMPTY;
        }

        // A stack emptied by the move is cleared from its slot; a partial move only marks the slot
        // changed.
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return moved;
    }
}
