/*
 * Intercepts the toolkit's use at HEAD so the offset tool, used under the m_36326_ and m_6144_
 * player checks on a face whose axis fails m_122478_, sets the offset of this mod's wheel block
 * entities. Every failed check returns without a result, and the toolkit's own handling then runs.
 * A landing gear's click offset is scaled by 6, and the offset of other wheels is taken as
 * clicked.
 */
package com.brabefen.gearwork.mixin;

import com.simibubi.create.AllSoundEvents;
import com.brabefen.gearwork.content.landinggear.LandingGearBlockEntity;
import com.brabefen.gearwork.content.wheel.GearworkWheelBlockEntityBase;

import edn.stratodonut.trackwork.items.TrackToolkit;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.valkyrienskies.core.api.ships.Ship;
import org.valkyrienskies.mod.common.VSGameUtilsKt;
import org.valkyrienskies.mod.common.util.VectorConversionsMCKt;

@Mixin(TrackToolkit.class)
public abstract class TrackToolkitMixin {

    private static final double LANDING_GEAR_OFFSET_INPUT_SCALE = 6.0;
    private static final double DEFAULT_WHEEL_OFFSET_INPUT_SCALE = 1.0;

    @Inject(method = "onItemUseFirst", at = @At("HEAD"), cancellable = true)
    private void gearwork$applyOffsetToLandingGear(
            ItemStack stack,
            UseOnContext context,
            CallbackInfoReturnable<InteractionResult> cir
    ) {
        Player player = context.m_43723_();
        if (player == null || !player.m_36326_() || !player.m_6144_()) {
            return;
        }

        CompoundTag nbt = stack.m_41784_();
        // Only the OFFSET tool, as stored by ordinal under the Tool key, is handled.
        if (!nbt.m_128441_("Tool") || nbt.m_128451_("Tool") != TrackToolkit.TOOL.OFFSET.ordinal()) {
            return;
        }

        Level level = context.m_43725_();
        BlockPos pos = context.m_8083_();
        BlockEntity be = level.m_7702_(pos);
        if (!(be instanceof GearworkWheelBlockEntityBase wheel)) {
            return;
        }

        if (context.m_43719_().m_122434_().m_122478_()) {
            return;
        }

        // The sound plays before the ship check, so it also plays when the result is FAIL.
        AllSoundEvents.WRENCH_ROTATE.playOnServer(
                player.m_9236_(),
                pos,
                1.0f,
                player.m_217043_().m_188501_() + 0.5f
        );

        Ship ship = VSGameUtilsKt.getShipObjectManagingPos(level, pos);
        if (ship == null) {
            // Outside a ship the use is ended with FAIL, so the toolkit's own handling does not
            // run.
            cir.setReturnValue(InteractionResult.FAIL);
            return;
        }

        double inputScale = wheel instanceof LandingGearBlockEntity
                ? LANDING_GEAR_OFFSET_INPUT_SCALE
                : DEFAULT_WHEEL_OFFSET_INPUT_SCALE;
        // The offset is the hit point minus m_82512_ of the position, times the scale; for
        // example, a hit 0.25 away on x becomes 1.5 for landing gear and 0.25 for other wheels.
        wheel.setOffset(VectorConversionsMCKt.toJOML(
                context.m_43720_().m_82546_(Vec3.m_82512_(pos)).m_82490_(inputScale)
        ), context.m_43719_());
        cir.setReturnValue(InteractionResult.SUCCESS);
    }
}
