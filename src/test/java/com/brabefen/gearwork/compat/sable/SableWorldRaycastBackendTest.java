/*
 * Checks the world raycast service that WorldRaycastRegistry provides in a TestWorld. A ray
 * straight down is cast three times over a growing scene: first onto stone ground, then onto a
 * one-block body placed in its path, and finally past a wheel on a third body. That third body is
 * constrained to the middle one. The wheel's measured compression shows its own body and the
 * constrained body are both passed through. A second test checks that a ray into a dimension with
 * no level, or a ray of zero length, comes back empty.
 */
package com.brabefen.gearwork.compat.sable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.gearwork.TestWorld;
import com.brabefen.gearwork.Tracks;
import com.brabefen.gearwork.content.wheel.WheelMountBlockEntity;
import com.brabefen.gearwork.registry.TracksBlocks;
import com.brabefen.gearwork.registry.TracksItems;
import com.brabefen.gearwork.wheel.raycast.WorldRaycastHit;
import com.brabefen.gearwork.wheel.raycast.WorldRaycastRegistry;
import com.brabefen.gearwork.wheel.raycast.WorldRaycastRequest;
import com.brabefen.gearwork.wheel.raycast.WorldRaycastService;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class SableWorldRaycastBackendTest {
    @Test
    void raysHitStoneAndOtherBodiesButNotTheWheelsOwnBodyOrThoseConstrainedToIt() {
        try (TestWorld world = new TestWorld().stoneGround(1)) {
            // Cast from y 5 to y -1 with nothing excluded; the same request is reused after each
            // change to the scene.
            WorldRaycastRequest down = new WorldRaycastRequest(Level.OVERWORLD, new Vector3d(0.5, 5.0, 0.5),
                    new Vector3d(0.5, -1.0, 0.5), Set.of());
            WorldRaycastHit stone = WorldRaycastRegistry.service().orElseThrow().raycast(down).orElseThrow();
            assertEquals(new Vector3d(0.5, 1.0, 0.5), stone.pointWorld());
            assertEquals(new Vector3d(0.0, 1.0, 0.0), stone.normalWorld());
            // The stone's top face is at y 1, so the hit lies 5 - 1 = 4 along the ray, with an
            // upward normal.
            assertEquals(4.0, stone.distance(), 1e-9);
            assertTrue(stone.hitGround());

            // A one-block body over the stone, its block from y 1.5 to 2.5, moving east.
            ServerSubLevel below = world.body(0.5, 2.0, 0.5);
            // A body is empty until a block is set at its plot's centre; stone gives the ray a
            // solid face to hit.
            world.level.setBlock(below.getPlot().getCenterBlock(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            below.linearVelocity().set(1.0, 0.0, 0.0);
            WorldRaycastHit body = WorldRaycastRegistry.service().orElseThrow().raycast(down).orElseThrow();
            assertEquals(world.bodyId(below), body.hitBody());
            // The body's block tops out at 2.5, so the hit is 5 - 2.5 = 2.5 along the ray, above
            // the ground.
            assertEquals(2.5, body.distance(), 1e-9);
            // The reported surface velocity matches the linear velocity set on the body just
            // above.
            assertEquals(new Vector3d(1.0, 0.0, 0.0), body.surfaceVelocityWorld());

            // The wheel's body: a block from y 3 to 4 with the mount on it; the wheel reaches 3.7 down from y 4.5,
            // through its own block and the constrained body, to 0.2 into the stone.
            ServerSubLevel wheelBody = world.body(0.5, 3.5, 0.5);
            world.level.setBlock(wheelBody.getPlot().getCenterBlock(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            BlockPos pos = world.place(wheelBody.getPlot().getCenterBlock().above(), TracksBlocks.WHEEL_MOUNT.get(), Direction.EAST);
            world.use(pos, new ItemStack(TracksItems.SMALL_WHEEL_TIRE.get()));
            WheelMountBlockEntity be = world.blockEntity(pos);
            // A rest travel of 3.2 sets the reach the compression below is measured against.
            assertTrue(be.dispatchCommand(Tracks.id("wheel_mount/set_rest_travel"), DoubleTag.valueOf(3.2), null));
            // Constraining the wheel's body to the lower body is what makes the lower body
            // pass-through for this wheel's rays.
            SynaxisPhysics.constrain(world.bodyId(wheelBody), world.bodyId(below));
            // The mount gets ticks to register, one physics substep to sample contact, and one
            // more tick to publish the result.
            world.tick(2);
            world.substep();
            world.tick(1);
            // The wheel's bottom sits at 4.5 - 3.7 = 0.8, and the stone top is at 1.0, giving 0.2.
            // That value arises only if the ray skipped both the wheel's own block and the
            // constrained body's top at 2.5.
            assertEquals(0.2, be.getState(WheelMountBlockEntity.CURRENT_COMPRESSION), 1e-9);
        }
    }

    @Test
    void raysWithNoLevelOrNoLengthMiss() {
        try (TestWorld world = new TestWorld().stoneGround(1)) {
            WorldRaycastService rays = WorldRaycastRegistry.service().orElseThrow();
            Vector3d from = new Vector3d(0.5, 5.0, 0.5);
            // A dimension key the test world has no level for, so the request has nothing to cast
            // against.
            ResourceKey<Level> nether = ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse("the_nether"));
            assertTrue(rays.raycast(new WorldRaycastRequest(nether, from, new Vector3d(0.5, -1.0, 0.5), Set.of())).isEmpty());
            // From and to are the same point, a zero-length ray, which returns no hit even though
            // it starts over stone.
            assertTrue(rays.raycast(new WorldRaycastRequest(Level.OVERWORLD, from, from, Set.of())).isEmpty());
        }
    }
}
