/*
 * Wheel block entity with a fixed 0.5 radius and 1.0 suspension travel that can take a steering
 * command directly instead of from signals. A command is held in a volatile field and copied into
 * the steering input on each tick whenever f_58857_ is non-null and its f_46443_ is false. A sync
 * to clients is sent only when the command moves by more than 0.001 from the last one sent.
 */
package com.brabefen.gearwork.content.wheel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class SmallSimpleWheelBlockEntity extends GearworkWheelBlockEntityBase {

    private static final float WHEEL_RADIUS = 0.5f;
    private static final float SUSPENSION_TRAVEL = 1.0f;
    private static final float STEERING_SYNC_EPSILON = 0.001f;

    /**
     * NaN means no command has been given, and signal-driven steering stays in use.
     */
    private volatile float steeringCommand = Float.NaN;
    private float lastSyncedSteeringCommand = Float.NaN;

    public SmallSimpleWheelBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        setWheelGeometry(WHEEL_RADIUS, SUSPENSION_TRAVEL);
    }

    @Override
    public void setSteeringValue(float value) {
        // The value is passed through m_14036_ with bounds -1 and 1 before it is stored.
        steeringCommand = Mth.m_14036_(value, -1.0f, 1.0f);
    }

    @Override
    public void tick() {
        boolean shouldForceSync = false;
        // The volatile field is read once, so the steering input and the sync check use the same
        // value even if it changes during the tick.
        float commandSnapshot = steeringCommand;
        if (f_58857_ != null && !f_58857_.f_46443_ && !Float.isNaN(commandSnapshot)) {
            setSteeringInput(commandSnapshot, false);
            // For example, after 0.5 was synced, 0.5005 sends no sync, but 0.502 does.
            if (Float.isNaN(lastSyncedSteeringCommand)
                    || Math.abs(commandSnapshot - lastSyncedSteeringCommand) > STEERING_SYNC_EPSILON) {
                lastSyncedSteeringCommand = commandSnapshot;
                shouldForceSync = true;
            }
        }
        super.tick();
        // The sync runs after super.tick, so the data sent includes this tick's update.
        if (shouldForceSync && f_58857_ != null && !f_58857_.f_46443_) {
            syncToClient();
        }
    }

    @Override
    protected void updateSteeringValueFromSignals(Direction dir) {
        // Once a command exists it overrides signals, and signals only steer while the command is
        // NaN.
        if (!Float.isNaN(steeringCommand)) {
            setSteeringInput(steeringCommand, false);
            return;
        }
        super.updateSteeringValueFromSignals(dir);
    }

}
