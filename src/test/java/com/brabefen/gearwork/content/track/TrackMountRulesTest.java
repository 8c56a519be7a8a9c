/*
 * Checks the rules of track mount block entities. Run-wide commands reach only their intended
 * mounts and stop at an empty mount. Validators refuse bad payloads, setters trim or clamp what
 * they keep, and profile actions restore presets. The default redstone channel is not added a
 * second time after a reload. Taking the track out or removing the mount drops its lease on the
 * body's track attachment without waiting for a tick. The renderer draws the wheel and belt on the
 * side the axial offset moves the contact to. Rows of mounts are built and commands are sent
 * through the TrackMounts helpers, and leases counts the leases held on a body's TRACK_BODY
 * attachment.
 */
package com.brabefen.gearwork.content.track;

import static com.brabefen.gearwork.content.track.TrackMounts.mounts;
import static com.brabefen.gearwork.content.track.TrackMounts.send;
import static com.brabefen.gearwork.content.track.TrackMounts.step;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.gearwork.TestWorld;
import com.brabefen.gearwork.registry.TracksBlocks;
import com.brabefen.gearwork.registry.TracksItems;
import com.brabefen.gearwork.track.attachment.TrackAttachments;
import com.brabefen.gearwork.track.model.TrackProfiles;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.RecordingVertexConsumer;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class TrackMountRulesTest {
    private static int leases(BodyId body) {
        // orElseThrow fails the test when the body has no track attachment at all.
        return SynaxisPhysics.attachments().get(body, TrackAttachments.TRACK_BODY).orElseThrow().leasesSnapshot().size();
    }

    @Test
    void runCommandsKeepToTheirRoleAndTheRunEndsAndStopAtAnEmptyMount() {
        try (TestWorld world = new TestWorld().stoneGround(1)) {
            ServerSubLevel body = world.body(0.5, 2.0, 0.5);
            Item drive = TracksItems.PHYS_TRACK.get();
            // Six mounts in a row: drive, suspension, drive, drive, an empty mount, then a drive
            // mount beyond it. The empty mount ends the first run.
            TrackMountBlockEntity[] row = mounts(world, body.getPlot().getCenterBlock(), drive, TracksItems.SUSPENSION_TRACK.get(),
                    drive, drive, null, drive);
            TrackMountBlockEntity driveEnd = row[0];
            TrackMountBlockEntity idler = row[1];
            TrackMountBlockEntity middleDrive = row[2];
            TrackMountBlockEntity otherEnd = row[3];
            TrackMountBlockEntity beyond = row[5];

            send(driveEnd, "set_side_grip", DoubleTag.valueOf(9.0));
            send(driveEnd, "set_preview_predict_time", DoubleTag.valueOf(0.5));
            // The idler accepts the command, yet otherEnd still holds its profile's predict time
            // afterwards.
            assertTrue(send(idler, "apply_preview_to_run", null));
            assertEquals(TrackProfiles.PHYS_TRACK.previewPredictTime(), otherEnd.getState(TrackMountBlockEntity.PREVIEW_PREDICT_TIME));
            send(driveEnd, "apply_dynamics_to_run", null);
            send(driveEnd, "apply_preview_to_run", null);

            assertEquals(9.0, middleDrive.getState(TrackMountBlockEntity.SIDE_GRIP));
            assertEquals(9.0, otherEnd.getState(TrackMountBlockEntity.SIDE_GRIP));
            assertEquals(TrackProfiles.SUSPENSION_TRACK.sideGrip(), idler.getState(TrackMountBlockEntity.SIDE_GRIP));
            // Dynamics from the drive end reach the other drive mounts in the run. The suspension
            // idler keeps its own profile's grip, and the mount past the empty one keeps its
            // default.
            assertEquals(TrackProfiles.PHYS_TRACK.sideGrip(), beyond.getState(TrackMountBlockEntity.SIDE_GRIP));
            assertEquals(0.5, otherEnd.getState(TrackMountBlockEntity.PREVIEW_PREDICT_TIME));
            assertEquals(TrackProfiles.PHYS_TRACK.previewPredictTime(), middleDrive.getState(TrackMountBlockEntity.PREVIEW_PREDICT_TIME));
            // The preview setting reaches only the other end of the run. middleDrive and the mount
            // beyond keep the profile's predict time.
            assertEquals(TrackProfiles.PHYS_TRACK.previewPredictTime(), beyond.getState(TrackMountBlockEntity.PREVIEW_PREDICT_TIME));

            step(world, body);
            assertEquals(4.0, driveEnd.getState(TrackMountBlockEntity.CURRENT_RUN_LENGTH));
            // The first run is the four mounts before the empty one, and the mount after it is a
            // run of one.
            assertEquals(1.0, beyond.getState(TrackMountBlockEntity.CURRENT_RUN_LENGTH));
        }
    }

    @Test
    void validatorsRefuseBadValuesSettersSanitiseAndProfileActionsRestorePresets() {
        try (TestWorld world = new TestWorld()) {
            TrackMountBlockEntity be = mounts(world, new BlockPos(0, 3, 0), TracksItems.MED_PHYS_TRACK.get())[0];
            // Refused, in order: a NaN, a string where a number is expected, a zero drive radius,
            // a blank name and a missing stack.
            assertFalse(send(be, "set_hardness", DoubleTag.valueOf(Double.NaN)));
            assertFalse(send(be, "set_hardness", StringTag.valueOf("hard")));
            assertFalse(send(be, "set_drive_radius", DoubleTag.valueOf(0.0)));
            assertFalse(send(be, "set_device_name", StringTag.valueOf("  ")));
            assertFalse(send(be, "set_track_stack", null));

            assertTrue(send(be, "set_device_name", StringTag.valueOf("  Left  ")));
            // Accepted names are stored with the surrounding spaces trimmed.
            assertEquals("Left", be.getState(TrackMountBlockEntity.DEVICE_NAME));
            assertTrue(send(be, "set_brake", DoubleTag.valueOf(5.0)));
            // A brake of 5 is accepted but stored clamped to 1.
            assertEquals(1.0, be.getState(TrackMountBlockEntity.BRAKE));
            assertTrue(send(be, "set_hardness", DoubleTag.valueOf(16.0)));
            // A hardness of 16 is accepted but stored clamped to 4.
            assertEquals(4.0, be.getState(TrackMountBlockEntity.HARDNESS));
            assertTrue(send(be, "set_profile_id", StringTag.valueOf("no_such_profile")));
            // An unknown profile id is accepted and stored as the fallback profile's id.
            assertEquals(TrackProfiles.fallback().id(), be.getState(TrackMountBlockEntity.PROFILE_ID));

            send(be, "set_profile_id", StringTag.valueOf(TrackProfiles.LARGE_PHYS_TRACK.id()));
            send(be, "set_drive_gain", DoubleTag.valueOf(0.5));
            send(be, "set_offset_forward", DoubleTag.valueOf(1.0));
            assertTrue(send(be, "apply_profile", null));
            // apply_profile restores the selected profile's drive gain over the 0.5 set just
            // before it.
            assertEquals(TrackProfiles.LARGE_PHYS_TRACK.driveGain(), be.getState(TrackMountBlockEntity.DRIVE_GAIN));
            assertEquals(4.0, be.getState(TrackMountBlockEntity.HARDNESS));
            // At hardness 4 the applied damping is twice the preset's, and hardness itself is left
            // at 4.
            assertEquals(TrackProfiles.LARGE_PHYS_TRACK.dampingRatio() * 2.0, be.getState(TrackMountBlockEntity.DAMPING_RATIO), 1e-9);
            send(be, "set_damping_ratio", DoubleTag.valueOf(9.0));
            send(be, "set_hardness", DoubleTag.valueOf(1.0));
            assertTrue(send(be, "apply_hardness", null));
            // At hardness 1, apply_hardness sets damping back to exactly the preset and overrides
            // the 9.0 set just before.
            assertEquals(TrackProfiles.LARGE_PHYS_TRACK.dampingRatio(), be.getState(TrackMountBlockEntity.DAMPING_RATIO), 1e-9);
            assertTrue(send(be, "reset_offset", null));
            // reset_offset zeroes the forward offset set to 1.0 earlier.
            assertEquals(0.0, be.getState(TrackMountBlockEntity.OFFSET_FORWARD));
        }
    }

    @Test
    void theDefaultRedstoneChannelIsAddedOnceAndKeptThroughSaveAndLoad() {
        try (TestWorld world = new TestWorld()) {
            TrackMountBlockEntity be = mounts(world, new BlockPos(0, 3, 0), TracksItems.PHYS_TRACK.get())[0];
            BlockPos pos = be.getBlockPos();
            // This tick adds the default redstone channel before the entity is saved.
            world.tick(1);
            CompoundTag saved = be.saveWithoutMetadata(world.level.registryAccess());

            TrackMountBlockEntity reloaded = new TrackMountBlockEntity(pos, be.getBlockState());
            reloaded.loadWithComponents(saved, world.level.registryAccess());
            world.level.setBlockEntity(reloaded);
            world.tick(1);
            // After the reload and a further tick, the first slot still holds one channel, so the
            // default is not added twice.
            assertEquals(1, reloaded.redstone().slots().getFirst().channels().size());
        }
    }

    @Test
    void takingTheTrackOutOrRemovingTheMountDropsItsLeaseAtOnce() {
        try (TestWorld world = new TestWorld()) {
            // A body with no ground under it; only lease bookkeeping is checked.
            ServerSubLevel body = world.body(0.5, 5.0, 0.5);
            BlockPos pos = mounts(world, body.getPlot().getCenterBlock(), TracksItems.PHYS_TRACK.get())[0].getBlockPos();
            BodyId id = world.bodyId(body);
            world.tick(1);
            // One installed track holds one lease after a tick.
            assertEquals(1, leases(id));
            world.use(pos, ItemStack.EMPTY);
            // Taking the track out by hand drops the lease before any tick runs.
            assertEquals(0, leases(id));
            world.use(pos, new ItemStack(TracksItems.PHYS_TRACK.get()));
            world.tick(1);
            world.level.removeBlock(pos, false);
            // Removing the block with a track in it also leaves no lease, again without a tick.
            assertEquals(0, leases(id));
        }
    }

    @Test
    void wheelAndBeltAreDrawnOnTheSideTheAxialOffsetMovesTheContactTo() {
        try (TestWorld world = new TestWorld()) {
            TrackMountRenderer renderer = new TrackMountRenderer(new BlockEntityRendererProvider.Context());
            for (Direction facing : List.of(Direction.EAST, Direction.WEST, Direction.SOUTH, Direction.NORTH)) {
                // Each facing gets its own spot, 3 blocks apart along X, so the four mounts never
                // share a block.
                BlockPos pos = world.place(new BlockPos(3 * facing.ordinal(), 3, 0), TracksBlocks.TRACK_MOUNT.get(), facing);
                world.use(pos, new ItemStack(TracksItems.PHYS_TRACK.get()));
                send(world.blockEntity(pos), "set_offset_axial", DoubleTag.valueOf(0.5));
                world.tick(1);
                RecordingVertexConsumer recorder = new RecordingVertexConsumer();
                // A fresh pose stack at partial tick 0, so the draw transforms are in block-local
                // coordinates.
                renderer.render(world.clientBlockEntity(pos), 0f, new PoseStack(), type -> recorder, 0, 0);
                assertFalse(recorder.draws().isEmpty(), facing.toString());
                for (RecordingVertexConsumer.Draw draw : recorder.draws()) {
                    // Where each drawn model's unit-cube centre lands after that draw's transform.
                    Vector3f centre = draw.transform().transformPosition(new Vector3f(0.5f, 0.5f, 0.5f));
                    float axial = facing.getAxis() == Direction.Axis.X ? centre.x() : centre.z();
                    // Expected axial coordinate 0.5 + 0.5 * (stepX + stepZ). EAST and SOUTH give
                    // 1.0, while WEST and NORTH give 0.0, so each draw lands on the block face the
                    // offset points to.
                    assertEquals(0.5f + 0.5f * (facing.getStepX() + facing.getStepZ()), axial, 1e-5f, facing + " " + draw.model());
                }
            }
        }
    }
}
