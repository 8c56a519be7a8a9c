/*
 * Exercises track mount block entities in a test world through the TrackMounts helpers. mounts
 * places a row of east-facing mounts going south and has the player install each track, send
 * dispatches a screen command by name, and step runs a tick, one physics substep and another tick,
 * then returns the force on the body. The tests cover installing and swapping tracks, grouping
 * mounts into runs and copying commands across a run, suspension, drive and brake forces, save and
 * load, redstone braking, the Cimulink plant port, and client animation and drawing. Each test
 * opens its own TestWorld in try-with-resources, so it is closed after every test.
 */
package com.brabefen.gearwork.content.track;

import static com.brabefen.gearwork.content.track.TrackMounts.mounts;
import static com.brabefen.gearwork.content.track.TrackMounts.send;
import static com.brabefen.gearwork.content.track.TrackMounts.step;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.gearwork.TestWorld;
import com.brabefen.gearwork.registry.TracksBlocks;
import com.brabefen.gearwork.registry.TracksItems;
import com.brabefen.gearwork.registry.TracksPartialModels;
import com.brabefen.gearwork.track.model.TrackProfile;
import com.brabefen.synaxis.foundation.cimulink.game.body.PlantPort;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkLevelRuntime;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntimes;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.RecordingVertexConsumer;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.ModLoader;

import org.joml.Matrix4f;
import org.joml.Vector3dc;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class TrackMountTest {
    private static final ModLoader MODS = TestWorld.MODS;
    /**
     * The six track items the install test goes through in order; that test casts each one to
     * TrackItem to read its profile, so every entry must be a TrackItem.
     */
    private static final List<Item> TRACKS = List.of(TracksItems.SUSPENSION_TRACK.get(), TracksItems.MED_SUSPENSION_TRACK.get(),
            TracksItems.LARGE_SUSPENSION_TRACK.get(), TracksItems.PHYS_TRACK.get(), TracksItems.MED_PHYS_TRACK.get(),
            TracksItems.LARGE_PHYS_TRACK.get());

    @Test
    void eachTrackInstallsWithItsPresetAndHardnessAndComesBackOut() {
        try (TestWorld world = new TestWorld()) {
            // The (Item) cast makes null a single varargs element, so this places one mount with
            // no track, rather than passing a null array.
            TrackMountBlockEntity be = mounts(world, new BlockPos(0, 3, 0), (Item) null)[0];
            BlockPos pos = be.getBlockPos();
            // Hardness is set before any track goes in, and every install must keep it at 4.0; the
            // expected presets below match a factor of sqrt(4) = 2, with the compression ratio
            // halved and the damping ratio doubled.
            assertTrue(send(be, "set_hardness", DoubleTag.valueOf(4.0)));

            Item previous = null;
            for (Item track : TRACKS) {
                // A stack of two shows that installing takes exactly one item from the held stack.
                ItemStack held = new ItemStack(track, 2);
                assertEquals(InteractionResult.SUCCESS, world.use(pos, held));
                TrackProfile profile = ((TrackItem) track).profile();
                assertEquals(1, held.getCount());
                assertEquals(profile.id(), be.getState(TrackMountBlockEntity.PROFILE_ID));
                assertEquals(profile.contactRadius(), be.getState(TrackMountBlockEntity.CONTACT_RADIUS));
                assertEquals(profile.driveGain(), be.getState(TrackMountBlockEntity.DRIVE_GAIN));
                assertEquals(4.0, be.getState(TrackMountBlockEntity.HARDNESS));
                assertEquals(profile.targetCompressionRatio() / 2.0, be.getState(TrackMountBlockEntity.TARGET_COMPRESSION_RATIO), 1e-9);
                assertEquals(profile.dampingRatio() * 2.0, be.getState(TrackMountBlockEntity.DAMPING_RATIO), 1e-9);
                // From the second track on, installing is a swap, so the previous track must come
                // back to the player's inventory as one item.
                if (previous != null) {
                    assertEquals(1, world.player.getInventory().countItem(previous));
                }
                previous = track;
            }

            // With instabuild set, installing must not consume the held item, so its count stays
            // at 1; the flag is cleared again before the next steps.
            world.player.getAbilities().instabuild = true;
            ItemStack creative = new ItemStack(TracksItems.PHYS_TRACK.get());
            world.use(pos, creative);
            assertEquals(1, creative.getCount());
            world.player.getAbilities().instabuild = false;

            // A wheel tire is not a track, so the mount passes, leaves the stack whole and keeps
            // the physical track installed.
            ItemStack tire = new ItemStack(TracksItems.STANDARD_WHEEL_TIRE.get());
            assertEquals(InteractionResult.PASS, world.use(pos, tire));
            assertEquals(1, tire.getCount());
            // TRACK_LABEL is read only after a tick, both here and after removal.
            world.tick(1);
            assertEquals("Physical Track", be.getState(TrackMountBlockEntity.TRACK_LABEL));

            int before = world.player.getInventory().countItem(TracksItems.PHYS_TRACK.get());
            // An empty hand takes the track out and hands it back, one more than the count taken
            // just before.
            assertEquals(InteractionResult.SUCCESS, world.use(pos, ItemStack.EMPTY));
            assertFalse(be.hasTrack());
            assertEquals(before + 1, world.player.getInventory().countItem(TracksItems.PHYS_TRACK.get()));
            world.tick(1);
            assertEquals("None", be.getState(TrackMountBlockEntity.TRACK_LABEL));
        }
    }

    @Test
    void neighboursOnOneBodyWithTheSameAxleFormOneRunAndRunCommandsCopyAcrossIt() {
        // Three physical tracks in a row on one body form a run, and a fourth mount next to its
        // end is kept out of it.
        try (TestWorld world = new TestWorld().stoneGround(1)) {
            ServerSubLevel body = world.body(0.5, 2.0, 0.5);
            Item track = TracksItems.PHYS_TRACK.get();
            TrackMountBlockEntity[] run = mounts(world, body.getPlot().getCenterBlock(), track, track, track);
            // This mount sits one block south of the last mount of the run but faces north, so its
            // axle differs and the run length must stay 3, not 4.
            BlockPos crossed = world.place(run[2].getBlockPos().offset(0, 0, 1), TracksBlocks.TRACK_MOUNT.get(), Direction.NORTH);
            world.use(crossed, new ItemStack(track));
            // One step is needed before the run length is read.
            step(world, body);
            assertEquals(3.0, run[0].getState(TrackMountBlockEntity.CURRENT_RUN_LENGTH));

            // Both values are set on run[0] only; the two apply actions must copy the drive gain
            // and the vertical offset to every mount of its run, and the loop checks all three,
            // run[0] included.
            assertTrue(send(run[0], "set_offset_vertical", DoubleTag.valueOf(0.25)));
            assertTrue(send(run[0], "set_drive_gain", DoubleTag.valueOf(7.0)));
            assertTrue(send(run[0], "apply_dynamics_to_run", null));
            assertTrue(send(run[0], "apply_offset_to_run", null));
            for (TrackMountBlockEntity peer : run) {
                assertEquals(7.0, peer.getState(TrackMountBlockEntity.DRIVE_GAIN));
                assertEquals(0.25, peer.getState(TrackMountBlockEntity.OFFSET_VERTICAL));
            }
            // The north-facing neighbour keeps its own values, which shows that the copy stops at
            // the edge of the run.
            TrackMountBlockEntity other = world.blockEntity(crossed);
            assertNotEquals(7.0, other.getState(TrackMountBlockEntity.DRIVE_GAIN));
            assertEquals(0.0, other.getState(TrackMountBlockEntity.OFFSET_VERTICAL));
        }
    }

    @Test
    void nearTheGroundTracksHoldTheBodyUpAndADriveTrackDrivesItAlongTheRun() {
        try (TestWorld world = new TestWorld().stoneGround(1)) {
            ServerSubLevel body = world.body(0.5, 2.0, 0.5);
            // A suspension track and a physical track form one run on a body resting on stone
            // ground.
            TrackMountBlockEntity[] run = mounts(world, body.getPlot().getCenterBlock(), TracksItems.SUSPENSION_TRACK.get(),
                    TracksItems.PHYS_TRACK.get());
            // With no speed set, the tracks only hold the body up, so the force has a positive y
            // and a zero z, which is the direction along the run.
            Vector3dc resting = step(world, body);
            assertTrue(resting.y() > 0.0);
            assertEquals(0.0, resting.z(), 1e-9);
            assertEquals(true, run[1].getState(TrackMountBlockEntity.CURRENT_GROUNDED));
            assertEquals(0.5, run[1].getState(TrackMountBlockEntity.CURRENT_COMPRESSION), 1e-6);

            // Speed on the suspension track alone gives no z force, while speed on the physical
            // track does, so only the physical track drives in this run.
            run[0].setSpeed(64f);
            assertEquals(0.0, step(world, body).z(), 1e-9);
            run[1].setSpeed(64f);
            assertTrue(step(world, body).z() > 0.0);
            assertEquals(64.0, run[1].getState(TrackMountBlockEntity.CURRENT_RPM));
            // The target speed is the rpm in rad/s times 0.5: 64 * pi / 30 is about 6.702, and
            // times 0.5 gives about 3.351.
            assertEquals(64 * Math.PI / 30 * 0.5, run[1].getState(TrackMountBlockEntity.CURRENT_TARGET_SPEED), 1e-6);

            // The run brakes as hard as its hardest-braked track, and spins free only when all its tracks do.
            assertTrue(send(run[0], "set_brake", DoubleTag.valueOf(1.0)));
            assertEquals(0.0, step(world, body).z(), 1e-9);
            // The braked mount reports its own brake as 1.0 while the run gives no z force.
            assertEquals(1.0, run[0].getState(TrackMountBlockEntity.CURRENT_BRAKE));
            send(run[0], "set_brake", DoubleTag.valueOf(0.0));
            run[1].setSpeed(0f);
            // With speed zero and the body moving at 2 along +z, a run that still resists shows up
            // as a negative z force.
            body.linearVelocity().set(0.0, 0.0, 2.0);
            send(run[1], "set_free_spin", ByteTag.valueOf((byte) 1));
            assertTrue(step(world, body).z() < 0.0);
            send(run[0], "set_free_spin", ByteTag.valueOf((byte) 1));
            assertEquals(0.0, step(world, body).z(), 1e-9);
            // Once both mounts are disabled, every force component is zero and run[1] no longer
            // reports being grounded.
            send(run[0], "set_enabled", ByteTag.valueOf((byte) 0));
            send(run[1], "set_enabled", ByteTag.valueOf((byte) 0));
            assertEquals(0.0, step(world, body).length());
            assertEquals(false, run[1].getState(TrackMountBlockEntity.CURRENT_GROUNDED));
        }
    }

    @Test
    void everyCommandOfTheScreenSetsItsFieldAndPersistentFieldsSurviveSaveAndLoad() {
        try (TestWorld world = new TestWorld()) {
            TrackMountBlockEntity be = mounts(world, new BlockPos(0, 3, 0), TracksItems.MED_PHYS_TRACK.get())[0];
            // sendEveryScreenCommand returns the state keys it set, and those are the fields
            // compared after the reload.
            List<StateKey<?>> fields = TestWorld.sendEveryScreenCommand(be, "Left Track");
            // A negative hardness is refused.
            assertFalse(send(be, "set_hardness", DoubleTag.valueOf(-1.0)));

            // Saving without metadata and loading into a fresh entity at the same position and
            // state must bring back the track and each field the screen set.
            CompoundTag saved = be.saveWithoutMetadata(world.level.registryAccess());
            TrackMountBlockEntity loaded = new TrackMountBlockEntity(be.getBlockPos(), be.getBlockState());
            loaded.loadWithComponents(saved, world.level.registryAccess());
            assertTrue(loaded.hasTrack());
            for (StateKey<?> key : fields) {
                assertEquals(be.getState(key), loaded.getState(key), key.id().toString());
            }
        }
    }

    @Test
    void aRedstoneBlockOnTheTopFaceBrakes() {
        try (TestWorld world = new TestWorld()) {
            // The mount has no track; there is one tick before the redstone block goes on top and
            // one after each change, and then BRAKE follows the signal, 1.0 while powered and 0.0
            // after removal.
            BlockPos pos = world.place(new BlockPos(0, 3, 0), TracksBlocks.TRACK_MOUNT.get(), Direction.EAST);
            TrackMountBlockEntity be = world.blockEntity(pos);
            world.tick(1);
            world.level.setBlock(pos.above(), Blocks.REDSTONE_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
            world.tick(1);
            assertEquals(1.0, be.getState(TrackMountBlockEntity.BRAKE));
            world.level.removeBlock(pos.above(), false);
            world.tick(1);
            assertEquals(0.0, be.getState(TrackMountBlockEntity.BRAKE));
        }
    }

    @Test
    void theTrackIsAPlantUnderItsEndpointUntilRemoved() {
        try (TestWorld world = new TestWorld().stoneGround(1)) {
            ServerSubLevel body = world.body(0.5, 2.0, 0.5);
            TrackMountBlockEntity be = mounts(world, body.getPlot().getCenterBlock(), TracksItems.PHYS_TRACK.get())[0];
            // After one step at speed 32, the plant endpoint is registered in the level's runtime,
            // and a lone mount samples rpm 32 and grounded 1.0, with a run length of 1.
            be.setSpeed(32f);
            step(world, body);
            CimulinkLevelRuntime runtime = CimulinkWorldRuntimes.forLevel(world.level);
            PlantPort port = runtime.plantPort(be.plantEndpointId()).orElseThrow();
            assertEquals(32.0, port.sample().get("rpm"));
            assertEquals(1.0, port.sample().get("grounded"));
            assertEquals(1.0, port.sample().get("runLength"));

            // brake and freeSpin are accepted as inputs and steer is not; the written values show
            // up in the state and in a fresh sample only after a step.
            assertTrue(port.writeInput("brake", 0.5, 1));
            assertTrue(port.writeInput("freeSpin", 1.0, 2));
            assertFalse(port.writeInput("steer", 1.0, 3));
            step(world, body);
            assertEquals(0.5, be.getState(TrackMountBlockEntity.BRAKE));
            port = runtime.plantPort(be.plantEndpointId()).orElseThrow();
            assertEquals(0.5, port.sample().get("brake"));
            assertEquals(1.0, port.sample().get("freeSpin"));
            // Writing 0 to enabled must read back as 0 after the next step.
            assertTrue(port.writeInput("enabled", 0.0, 4));
            step(world, body);
            assertEquals(0.0, port.sample().get("enabled"));

            // Removing the block must remove the endpoint from the runtime.
            world.level.removeBlock(be.getBlockPos(), false);
            assertTrue(runtime.plantPort(be.plantEndpointId()).isEmpty());
        }
    }

    @Test
    void theClientAnimatesTheRunAndDrawsWheelsBeltAndEmptyMounts() {
        try (TestWorld world = new TestWorld()) {
            // Five mounts: physical, suspension, large physical, and empty ones at indexes 3 and
            // 4.
            TrackMountBlockEntity[] mounts = mounts(world, new BlockPos(0, 3, 0), TracksItems.PHYS_TRACK.get(),
                    TracksItems.SUSPENSION_TRACK.get(), TracksItems.LARGE_PHYS_TRACK.get(), null, null);
            mounts[0].setSpeed(64f);
            // After five ticks the client copy of the driven mount must show a different track
            // angle at partial ticks 0 and 1.
            world.tick(5);
            TrackMountBlockEntity client = world.clientBlockEntity(mounts[0].getBlockPos());
            assertNotEquals(client.getTrackAngle(0f), client.getTrackAngle(1f));
            TrackMountBlockEntity idler = world.clientBlockEntity(mounts[1].getBlockPos());
            // The suspension mount of the same run also moves: its travel grows from partial tick
            // 0 to 1 and is already past its track radius.
            assertTrue(idler.getTrackTravel(1f) > idler.getTrackTravel(0f) && idler.getTrackTravel(0f) > idler.getTrackRadius());

            TrackMountRenderer renderer = new TrackMountRenderer(new BlockEntityRendererProvider.Context());
            RecordingVertexConsumer recorder = new RecordingVertexConsumer();
            // Index 3 is skipped, so the draws are recorded for mounts 0, 1 and 2 and the empty
            // mount 4, in that order, all into one recorder.
            for (int i : new int[] {0, 1, 2, 4}) {
                renderer.render(world.clientBlockEntity(mounts[i].getBlockPos()), 0.5f, new PoseStack(), type -> recorder, 0xF000F0, 0);
            }
            List<ResourceLocation> drawn = recorder.draws().stream().map(RecordingVertexConsumer.Draw::model).toList();
            ResourceLocation link = TracksPartialModels.TRACK_LINK.modelLocation();
            ResourceLocation wrap = TracksPartialModels.WRAPPED_TRACK_LINK.modelLocation();
            // Expected per mount: cogs, two links and a wrapped link; then wheels and two links;
            // then large cogs and a wrapped link; then only the indicator for the empty mount.
            assertEquals(List.of(
                    TracksPartialModels.TRACK_COGS.modelLocation(), link, link, wrap,
                    TracksPartialModels.TRACK_WHEELS.modelLocation(), link, link,
                    TracksPartialModels.LARGE_TRACK_COGS.modelLocation(), wrap,
                    TracksPartialModels.TRACK_MOUNT_INDICATOR.modelLocation()), drawn);
            // The first link runs from this mount's axle to the next one's, a block further south.
            Matrix4f firstLink = recorder.draws().get(1).transform();
            // Draw 1 is that first link: local z 0 at axle height maps to world z 0.5, and local z
            // 1 maps to 1.5, so the link spans exactly one block.
            assertEquals(0.5f, firstLink.transformPosition(new Vector3f(0.5f, 0.5f, 0f)).z(), 1e-5);
            assertEquals(1.5f, firstLink.transformPosition(new Vector3f(0.5f, 0.5f, 1f)).z(), 1e-5);
        }
    }
}
