// Stand-in for Minecraft's ContainerHelper: saves and loads the non-empty slots of a list under "Items".
package net.minecraft.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class ContainerHelper {
    private record SlotStack(int slot, ItemStack stack) {
        /**
         * Nests each stack under "item" beside an int "Slot" in this stub. Minecraft writes the
         * stack's own fields next to a byte "Slot".
         */
        static final Codec<SlotStack> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("Slot").forGetter(SlotStack::slot),
                ItemStack.CODEC.fieldOf("item").forGetter(SlotStack::stack)
        ).apply(i, SlotStack::new));
    }

    public static void saveAllItems(ValueOutput output, NonNullList<ItemStack> items) {
        List<SlotStack> saved = new ArrayList<>();
        for (int slot = 0; slot < items.size(); slot++) {
            if (!items.get(slot).isEmpty()) saved.add(new SlotStack(slot, items.get(slot)));
        }
        output.store("Items", SlotStack.CODEC.listOf(), saved);
    }

    /** Fills the slots that were saved and lie within the list. */
    public static void loadAllItems(ValueInput input, NonNullList<ItemStack> items) {
        input.read("Items", SlotStack.CODEC.listOf()).ifPresent(saved -> saved.stream()
                .filter(s -> s.slot() >= 0 && s.slot() < items.size())
                .forEach(s -> items.set(s.slot(), s.stack())));
    }
}
