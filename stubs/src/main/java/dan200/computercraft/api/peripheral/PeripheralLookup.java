// Stand-in for ComputerCraft's PeripheralLookup: finds the peripheral a block entity offers on a side.
package dan200.computercraft.api.peripheral;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class PeripheralLookup {
    private static final PeripheralLookup INSTANCE = new PeripheralLookup();

    private final Map<BlockEntityType<?>, BiFunction<?, Direction, IPeripheral>> providers = new HashMap<>();

    public static PeripheralLookup get() {
        return INSTANCE;
    }

    public <T extends BlockEntity> void registerForBlockEntity(BiFunction<T, Direction, IPeripheral> provider, BlockEntityType<T> type) {
        providers.put(type, provider);
    }

    /** Host: the peripheral the block entity offers on that side, or null. */
    @SuppressWarnings("unchecked")
    public IPeripheral find(BlockEntity blockEntity, Direction side) {
        var provider = (BiFunction<BlockEntity, Direction, IPeripheral>) providers.get(blockEntity.getType());
        return provider == null ? null : provider.apply(blockEntity, side);
    }
}
