// Stand-in for Minecraft's ItemStack: an item, a count and the item's components.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);

    /** Saves the id, the count and every saved component; decoding an unknown id fails. */
    public static final Codec<ItemStack> CODEC = Codec.of(ItemStack::save, ItemStack::load);

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
        this.components = new HashMap<>(this.item == null ? Map.of() : this.item.components);
    }

    public boolean isEmpty() {
        return item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void grow(int amount) {
        count += amount;
    }

    public void shrink(int amount) {
        count -= amount;
    }

    public int getMaxStackSize() {
        // Unlike the game, the limit comes from the item's field, so a max stack size component
        // set on this stack has no effect.
        return getItem().maxStackSize;
    }

    public ItemStack copy() {
        return copyWithCount(getCount());
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.components.putAll(components);
        return copy;
    }

    /** Takes up to amount items off this stack into a new one. */
    public ItemStack split(int amount) {
        ItemStack part = copyWithCount(Math.min(amount, getCount()));
        shrink(part.getCount());
        return part;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) {
        return (T) components.get(type);
    }

    /** The item's name, read from its language key. */
    public Component getHoverName() {
        // Unlike the game, a custom name component on the stack is never consulted; the name
        // always comes from the item's language key.
        return Component.translatable(getItem().getDescriptionId());
    }

    public <T> T getOrDefault(DataComponentType<T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    public <T> void set(DataComponentType<T> type, T value) {
        components.put(type, value);
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem() && a.components.equals(b.components);
    }

    @SuppressWarnings("unchecked")
    private static Object save(ItemStack stack) {
        if (stack.isEmpty()) throw new IllegalArgumentException("Empty stacks are not saved");
        Map<String, Object> tree = new LinkedHashMap<>();
        tree.put("id", BuiltInRegistries.ITEM.getKey(stack.item).toString());
        tree.put("count", stack.count);
        Map<String, Object> saved = new LinkedHashMap<>();
        stack.components.forEach((type, value) -> {
            if (type.codec() != null) {
                saved.put(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type).toString(), ((Codec<Object>) type.codec()).encode(value));
            }
        });
        tree.put("components", saved);
        return tree;
    }

    @SuppressWarnings("unchecked")
    private static ItemStack load(Object tree) {
        Map<String, Object> map = (Map<String, Object>) tree;
        Item item = BuiltInRegistries.ITEM.getOptional(Identifier.parse((String) map.get("id")))
                .orElseThrow(() -> new IllegalArgumentException("Unknown item " + map.get("id")));
        ItemStack stack = new ItemStack(item, ((Number) map.get("count")).intValue());
        ((Map<String, Object>) map.getOrDefault("components", Map.of())).forEach((id, value) -> {
            DataComponentType<Object> type = (DataComponentType<Object>) BuiltInRegistries.DATA_COMPONENT_TYPE.getOptional(Identifier.parse(id))
                    .orElseThrow(() -> new IllegalArgumentException("Unknown component " + id));
            stack.set(type, type.codec().decode(value));
        });
        return stack;
    }

    @Override
    public String toString() {
        return getCount() + " " + BuiltInRegistries.ITEM.getKey(getItem());
    }

    @Override
    public boolean equals(Object o) {
        // The game's ItemStack keeps identity equality, while this stub treats two stacks with the
        // same item, count and components as equal.
        return o instanceof ItemStack s && s.getCount() == getCount() && isSameItemSameComponents(this, s);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getItem(), getCount());
    }
}
