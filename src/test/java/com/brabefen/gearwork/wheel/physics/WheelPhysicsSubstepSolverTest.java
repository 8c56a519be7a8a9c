/*
 * Tests drive a wheel mount on a sub-level body over stone ground through TestWorld. Each check
 * runs the step helper: two ticks, one physics substep and one more tick. It then compares the
 * force recorded for the body in that substep with the state fields the mount's block entity
 * reports. The first test takes one wheel through resting, driving, steering, free spin, rolling,
 * braking and lifting off. The second checks how two wheels share support and that the force drops
 * to zero once the tire and the mount are removed.
 */
package com.brabefen.gearwork.wheel.physics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.gearwork.TestWorld;
import com.brabefen.gearwork.content.wheel.WheelMountBlockEntity;
import com.brabefen.gearwork.registry.TracksBlocks;
import com.brabefen.gearwork.registry.TracksItems;
import com.brabefen.synaxis.foundation.physics.BodyId;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.ByteTag;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.junit.jupiter.api.Test;

class WheelPhysicsSubstepSolverTest {
    @Test
    void wheelOnStoneHoldsDrivesBrakesAndSteersItsBody() {
        try (TestWorld world = new TestWorld().stoneGround(1)) {
            // Standard tire (radius 1, rest travel 1.2) under a mount whose centre is 2 above the stone: compression 0.2.
            ServerSubLevel body = world.body(0.5, 3.0, 0.5);
            BlockPos pos = world.mount(body, TracksBlocks.WHEEL_MOUNT.get(), TracksItems.STANDARD_WHEEL_TIRE.get());
            WheelMountBlockEntity be = world.blockEntity(pos);
            BodyId id = world.bodyId(body);

            Vector3dc resting = step(world, id);
            assertTrue(resting.y() > 0.0);
            // With no speed set, the wheel only holds the body up and pushes nothing along z.
            assertEquals(0.0, resting.z());
            assertEquals(true, be.getState(WheelMountBlockEntity.CURRENT_GROUNDED));
            assertEquals(0.2, be.getState(WheelMountBlockEntity.CURRENT_COMPRESSION), 1e-9);

            // The axle runs east, so the wheel drives along z.
            be.setSpeed(60f);
            Vector3dc driven = step(world, id);
            // Driving adds force along z only, so the support stays exactly as it was at rest.
            assertEquals(resting.y(), driven.y(), 1e-9);
            assertTrue(driven.z() > 0.0);
            assertEquals(60.0, be.getState(WheelMountBlockEntity.CURRENT_RPM));
            // 60 rpm is one turn per second, so the target speed is 2π radians per second.
            assertEquals(2.0 * Math.PI, be.getState(WheelMountBlockEntity.CURRENT_TARGET_SPEED), 1e-9);

            be.setSteer(20.0);
            Vector3dc steered = step(world, id);
            // atan2(x, z) gives the force's heading from +z toward +x, so a 20 degree steer turns
            // the drive force by 20 degrees.
            assertEquals(20.0, Math.toDegrees(Math.atan2(steered.x(), steered.z())), 1e-6);
            assertEquals(20.0, be.getState(WheelMountBlockEntity.CURRENT_STEER));

            be.setSteer(0.0);
            assertTrue(be.dispatchCommand(WheelMountBlockEntity.SET_FREE_SPIN.id(), ByteTag.valueOf((byte) 1), null));
            // Steer is back at 0 and the wheel spins freely, so only the vertical support is left.
            assertEquals(new Vector3d(0.0, resting.y(), 0.0), step(world, id));

            body.linearVelocity().set(0.0, 0.0, 2.0);
            Vector3dc rolling = step(world, id);
            assertEquals(2.0, be.getState(WheelMountBlockEntity.CURRENT_GROUND_SPEED), 1e-9);
            be.setBrake(1.0);
            Vector3dc braked = step(world, id);
            // While rolling freely, the force opposes the body's +z motion. The brake must push
            // more than ten times harder the same way.
            assertTrue(rolling.z() < 0.0);
            assertTrue(braked.z() < 10.0 * rolling.z());

            body.logicalPose().position().add(0.0, 5.0, 0.0);
            // Raised 5 blocks, the tire no longer reaches the stone, so no force is applied at
            // all.
            assertEquals(new Vector3d(), step(world, id));
            assertEquals(false, be.getState(WheelMountBlockEntity.CURRENT_GROUNDED));
        }
    }

    @Test
    void wheelsShareTheirBodysWeightAndStopPushingOnceTheTireOrTheMountIsGone() {
        try (TestWorld world = new TestWorld().stoneGround(1)) {
            ServerSubLevel body = world.body(0.5, 3.0, 0.5);
            BlockPos first = world.mount(body, TracksBlocks.WHEEL_MOUNT.get(), TracksItems.STANDARD_WHEEL_TIRE.get());
            BodyId id = world.bodyId(body);
            double alone = step(world, id).y();

            BlockPos second = world.place(first.offset(2, 0, 0), TracksBlocks.WHEEL_MOUNT.get(), Direction.EAST);
            world.use(second, new ItemStack(TracksItems.STANDARD_WHEEL_TIRE.get()));
            // A second tired mount leaves the total vertical force unchanged, so the body's weight
            // is split between the wheels, not doubled.
            assertEquals(alone, step(world, id).y(), 1e-9);

            world.use(second, ItemStack.EMPTY);
            world.level.removeBlock(first, false);
            // The substep runs with no tick in between, so the force must already be zero right
            // after the tire and the block are removed.
            assertEquals(new Vector3d(), world.substep().get(id).force());
        }
    }

    /** Ticks so the mount refreshes its lease, runs one substep, and ticks once more so the mount publishes what it gave. */
    private static Vector3dc step(TestWorld world, BodyId id) {
        world.tick(2);
        Vector3dc force = world.substep().get(id).force();
        world.tick(1);
        return force;
    }
}
