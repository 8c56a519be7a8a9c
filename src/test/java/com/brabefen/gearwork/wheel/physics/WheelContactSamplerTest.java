package com.brabefen.gearwork.wheel.physics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.gearwork.wheel.model.WheelIntent;
import com.brabefen.gearwork.wheel.model.WheelNodeState;
import com.brabefen.gearwork.wheel.model.WheelProfiles;
import com.brabefen.gearwork.wheel.raycast.WorldRaycastBatch;
import com.brabefen.gearwork.wheel.raycast.WorldRaycastHit;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.level.Level;

import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class WheelContactSamplerTest {
    /** Flat ground at world height 0. */
    private static final WorldRaycastBatch FLOOR = (from, to) -> {
        if (from.y() < 0.0 || to.y() > 0.0) {
            return Optional.empty();
        }
        double t = from.y() / (from.y() - to.y());
        Vector3d point = new Vector3d(from).lerp(to, t);
        return Optional.of(new WorldRaycastHit(point, new Vector3d(0, 1, 0), point.distance(from), null, 1.0, new Vector3d()));
    };

    private static WheelContactPatch sampleAtHeight(double height) {
        PhysicsBodyView body = new PhysicsBodyView(new BodyId(Level.OVERWORLD, UUID.randomUUID()), 1000.0,
                new Vector3d(0, height, 0), new Vector3d(), new Vector3d(), new Quaterniond(), new Matrix3d(), 1.0, new Vector3d());
        WheelNodeState state = new WheelNodeState(WheelProfiles.STANDARD_WHEEL, new Vector3d(), null, null, null,
                0.0, 30.0, WheelIntent.ZERO, false, true);
        return new WheelContactSampler().sample(body, state, WheelIntent.ZERO, FLOOR);
    }

    @Test
    void groundWithinReachIsContactAndOutOfReachIsAMiss() {
        double reach = WheelProfiles.STANDARD_WHEEL.radius() + WheelProfiles.STANDARD_WHEEL.restTravel();

        WheelContactPatch near = sampleAtHeight(reach - 0.25);
        assertTrue(near.grounded());
        assertEquals(0.25, near.compression(), 1.0e-6);
        assertEquals(0.0, near.pointWorld().y(), 1.0e-6);

        assertFalse(sampleAtHeight(reach + 0.25).grounded());
    }
}
