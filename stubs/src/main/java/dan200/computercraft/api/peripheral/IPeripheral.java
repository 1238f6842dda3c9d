// Stand-in for ComputerCraft's IPeripheral: a block's face to computers; its @LuaFunction methods are what they call.
package dan200.computercraft.api.peripheral;

public interface IPeripheral {
    String getType();

    /** Whether the other wrapper stands for the same peripheral. */
    boolean equals(IPeripheral other);

    /** The object behind the peripheral. */
    Object getTarget();

    /** The computer goes away. */
    void detach(IComputerAccess computer);
}
