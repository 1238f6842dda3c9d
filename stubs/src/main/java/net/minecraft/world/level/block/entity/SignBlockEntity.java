// Stand-in for Minecraft's SignBlockEntity: a sign's front and back text.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class SignBlockEntity extends BlockEntity {
    private SignText front = new SignText();
    private SignText back = new SignText();

    public SignBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.SIGN, pos, state);
    }

    public SignText getText(SignTextSlot slot) {
        return slot == SignTextSlot.FRONT ? front : back;
    }

    /**
     * Always true here, unlike Minecraft, which returns true only when the text object changed.
     */
    public boolean setText(SignText text, boolean isFrontText) {
        if (isFrontText) front = text;
        else back = text;
        return true;
    }
}
