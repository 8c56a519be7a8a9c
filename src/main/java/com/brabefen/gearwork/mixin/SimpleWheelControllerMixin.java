/*
 * Changes the force pair that SimpleWheelController.computeForce returns for wheels that have
 * tuning registered. Tuning is set and cleared per wheel position through the access interface and
 * removed when the controller removes a track block. At return, the linear force is split into
 * parts along and across the wheel normal. The normal part is scaled by the spring factor and a
 * damping term is added. The torque is then computed again from the new force.
 */
package com.brabefen.gearwork.mixin;

import com.mojang.datafixers.util.Pair;
import com.brabefen.gearwork.content.landinggear.LandingGearBlockEntity;
import com.brabefen.gearwork.content.wheel.SimpleWheelControllerTuningAccess;

import edn.stratodonut.trackwork.tracks.data.SimpleWheelData;
import edn.stratodonut.trackwork.tracks.forces.SimpleWheelController;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.jvm.functions.Function1;

import net.minecraft.core.BlockPos;

import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.valkyrienskies.core.api.ships.PhysShip;
import org.valkyrienskies.core.api.ships.properties.ShipTransform;
import org.valkyrienskies.core.impl.game.ships.PhysShipImpl;

@Mixin(SimpleWheelController.class)
public abstract class SimpleWheelControllerMixin implements SimpleWheelControllerTuningAccess {

    @Shadow
    private HashMap<Long, SimpleWheelData> trackData;

    @Unique
    private final Map<Long, LandingGearBlockEntity.WheelTuning> gearwork$wheelTuning = new ConcurrentHashMap<>();

    /**
     * cancellable = true is required for setReturnValue to replace the result.
     */
    @Inject(method = "computeForce", at = @At("RETURN"), cancellable = true)
    private void gearwork$applyLandingGearTuning(
            SimpleWheelData data,
            PhysShipImpl ship,
            double coefficientOfPower,
            Function1<? super Long, ? extends PhysShip> lookupPhysShip,
            CallbackInfoReturnable<Pair<Vector3dc, Vector3dc>> cir
    ) {
        // Tuning is found only when this trackData key equals the m_121878_ value passed to
        // setWheelTuning.
        Long posKey = gearwork$findPosKey(data);
        if (posKey == null) {
            return;
        }
        LandingGearBlockEntity.WheelTuning tuning = gearwork$wheelTuning.get(posKey);
        if (tuning == null) {
            return;
        }

        Pair<Vector3dc, Vector3dc> forcePair = cir.getReturnValue();
        Vector3dc linearForce = forcePair.getFirst();
        Vector3d wheelNormal = data.wheelNormal.normalize(new Vector3d());
        // A zero or non-finite normal would make the split meaningless, so the force is left
        // unchanged.
        if (!wheelNormal.isFinite() || wheelNormal.lengthSquared() < 1e-8) {
            return;
        }

        // Example with normal (0,1,0) and force (0,10,2): the normal part is (0,10,0) and the
        // tangential part is (0,0,2); springScale 1.5 makes (0,15,0).
        double normalMagnitude = linearForce.dot(wheelNormal);
        Vector3d normalForce = wheelNormal.mul(normalMagnitude, new Vector3d());
        Vector3d tangentialForce = linearForce.sub(normalForce, new Vector3d());
        Vector3d adjustedNormalForce = normalForce.mul(tuning.springScale(), new Vector3d());

        double compressionMagnitude = data.suspensionCompression.length();
        double compressionDelta = data.getSuspensionCompressionDelta().dot(wheelNormal);
        if (compressionMagnitude > 1.0e-5 && Math.abs(compressionDelta) > 1.0e-6) {
            // Continuing: compression length 0.5 gives 20 force per unit of compression; with
            // delta 0.1 and dampingScale 2, 4 is added, giving (0,19,0) and a final force of
            // (0,19,2).
            double normalPerCompression = Math.abs(normalMagnitude) / compressionMagnitude;
            adjustedNormalForce.add(wheelNormal.mul(
                    compressionDelta * normalPerCompression * tuning.dampingScale(),
                    new Vector3d()
            ));
        }

        Vector3d adjustedLinearForce = tangentialForce.add(adjustedNormalForce, new Vector3d());
        ShipTransform shipTransform = ship.getTransform();
        // The torque from computeForce is not reused: the lever arm from the ship position to the
        // wheel origin is rotated into world space and crossed with the adjusted force.
        Vector3dc trackRelPosShip = data.wheelOriginPosition.sub(shipTransform.getPositionInShip(), new Vector3d());
        Vector3dc trackRelPos = shipTransform.getShipToWorldRotation().transform(trackRelPosShip, new Vector3d());
        Vector3dc adjustedTorque = trackRelPos.cross(adjustedLinearForce, new Vector3d());
        cir.setReturnValue(new Pair<>(adjustedLinearForce, adjustedTorque));
    }

    /**
     * At HEAD, so tuning is removed before the controller drops the wheel's data.
     */
    @Inject(method = "removeTrackBlock", at = @At("HEAD"))
    private void gearwork$clearWheelTuningOnRemove(BlockPos pos, CallbackInfo ci) {
        gearwork$wheelTuning.remove(pos.m_121878_());
    }

    @Override
    public void gearwork$setWheelTuning(BlockPos wheelPos, float springScale, float dampingScale) {
        gearwork$wheelTuning.put(wheelPos.m_121878_(), new LandingGearBlockEntity.WheelTuning(springScale, dampingScale));
    }

    @Override
    public void gearwork$clearWheelTuning(BlockPos wheelPos) {
        gearwork$wheelTuning.remove(wheelPos.m_121878_());
    }

    @Unique
    private Long gearwork$findPosKey(SimpleWheelData data) {
        // Identity comparison over every entry, so the cost grows with the number of wheels, and
        // data not held in trackData gives null.
        for (Map.Entry<Long, SimpleWheelData> entry : trackData.entrySet()) {
            if (entry.getValue() == data) {
                return entry.getKey();
            }
        }
        return null;
    }
}
