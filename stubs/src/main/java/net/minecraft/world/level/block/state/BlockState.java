// Stand-in for Minecraft's BlockState: a block with property values; one object per combination, so == works.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;

public final class BlockState {
    /** Saves {"Name": id, "Properties": {name: value}}. */
    public static final Codec<BlockState> CODEC = Codec.of(BlockState::save, BlockState::load);

    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;
    private final StateDefinition<Block, BlockState> definition;

    BlockState(Block block, Map<Property<?>, Comparable<?>> values, StateDefinition<?, ?> definition) {
        this.block = block;
        this.values = values;
        @SuppressWarnings("unchecked")
        StateDefinition<Block, BlockState> typed = (StateDefinition<Block, BlockState>) definition;
        this.definition = typed;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean is(TagKey<Block> tag) {
        return tag.contains(BuiltInRegistries.BLOCK.getKey(block));
    }

    /**
     * Only plain air counts here, whereas Minecraft also treats cave air and void air as air.
     */
    public boolean isAir() {
        return block == Blocks.AIR;
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        if (!hasProperty(property)) throw new IllegalArgumentException("No property " + property.getName() + " on " + block);
        return (T) values.get(property);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!hasProperty(property)) throw new IllegalArgumentException("No property " + property.getName() + " on " + block);
        Map<Property<?>, Comparable<?>> changed = new HashMap<>(values);
        changed.put(property, value);
        // A value outside the property's possible values matches no stored state, so this returns
        // null, whereas Minecraft throws IllegalArgumentException.
        return definition.with(changed);
    }

    /**
     * Reads the block's fullCube flag and ignores level and position, unlike Minecraft, which
     * tests the state's collision shape at that position.
     */
    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
        return block.properties().fullCube();
    }

    public boolean canOcclude() {
        return block.properties().occludes();
    }

    public int getLightEmission() {
        return block.properties().light();
    }

    public boolean isRandomlyTicking() {
        return block.properties().ticksRandomly();
    }

    public boolean isSignalSource() {
        return block.properties().signal();
    }

    private static Object save(BlockState state) {
        Map<String, Object> tree = new LinkedHashMap<>();
        tree.put("Name", BuiltInRegistries.BLOCK.getKey(state.block).toString());
        Map<String, Object> properties = new LinkedHashMap<>();
        state.values.forEach((property, value) -> properties.put(property.getName(), name(property, value)));
        tree.put("Properties", properties);
        return tree;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }

    @SuppressWarnings("unchecked")
    private static BlockState load(Object tree) {
        Map<String, Object> map = (Map<String, Object>) tree;
        Block block = BuiltInRegistries.BLOCK.getOptional(Identifier.parse((String) map.get("Name")))
                .orElseThrow(() -> new IllegalArgumentException("Unknown block " + map.get("Name")));
        Map<Property<?>, Comparable<?>> values = new HashMap<>(block.defaultBlockState().values);
        Map<String, Object> saved = (Map<String, Object>) map.getOrDefault("Properties", Map.of());
        for (Property<?> property : block.defaultBlockState().values.keySet()) {
            Comparable<?> value = saved.containsKey(property.getName()) ? property.getValue((String) saved.get(property.getName())) : null;
            if (value != null) values.put(property, value);
        }
        return block.defaultBlockState().definition.with(values);
    }
}
