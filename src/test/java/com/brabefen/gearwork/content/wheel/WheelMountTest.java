/*
 * Exercises wheel mount block entities: installing, swapping and removing tires, screen commands
 * and their limits, save and load, the Cimulink plant port, client animation and drawing, and
 * shaft and redstone control. Commands go through dispatchCommand, either by the id of a
 * CommandKey with a value encoded by the private send helper, or by a raw id built by command with
 * a tag made by hand. shaftFaces and draws turn block queries and recorded renderer output into
 * lists, so each test compares a whole list at once. Each test opens its own TestWorld in
 * try-with-resources.
 */
package com.brabefen.gearwork.content.wheel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.gearwork.TestWorld;
import com.brabefen.gearwork.Tracks;
import com.brabefen.gearwork.registry.TracksBlockEntities;
import com.brabefen.gearwork.registry.TracksBlocks;
import com.brabefen.gearwork.registry.TracksItems;
import com.brabefen.gearwork.wheel.model.WheelProfiles;
import com.brabefen.synaxis.foundation.cimulink.game.body.PlantPort;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntimes;
import com.brabefen.synaxis.foundation.command.CommandKey;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.RecordingVertexConsumer;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

class WheelMountTest {
    @Test
    void tireGoesInSwapsAndComesBackOut() {
        try (TestWorld world = new TestWorld()) {
            BlockPos pos = world.place(new BlockPos(0, 1, 0), TracksBlocks.WHEEL_MOUNT.get(), Direction.EAST);
            WheelMountBlockEntity be = world.blockEntity(pos);
            // Hardness 2.0 is set before the tire goes in, so the damping expected below is the
            // large profile's value times sqrt(2).
            assertTrue(be.dispatchCommand(WheelMountBlockEntity.SET_HARDNESS.id(), DoubleTag.valueOf(2.0), world.player));

            // Two tires are held, and installing must take exactly one of them.
            ItemStack held = new ItemStack(TracksItems.LARGE_WHEEL_TIRE.get(), 2);
            world.use(pos, held);
            assertEquals(1, held.getCount());
            assertEquals(WheelTireItem.VisualModel.LARGE, be.wheelVisualModel());
            assertEquals(WheelProfiles.LARGE_WHEEL.id(), be.getState(WheelMountBlockEntity.PROFILE_ID));
            assertEquals(WheelProfiles.LARGE_WHEEL.radius(), be.getState(WheelMountBlockEntity.RADIUS));
            assertEquals(2.0, be.getState(WheelMountBlockEntity.HARDNESS));
            assertEquals(WheelProfiles.LARGE_WHEEL.dampingRatio() * Math.sqrt(2.0), be.getState(WheelMountBlockEntity.DAMPING_RATIO), 1e-9);

            // From here instabuild is on, so swapping in the small tire does not consume it, and
            // the large tire still goes back to the inventory.
            world.player.getAbilities().instabuild = true;
            ItemStack small = new ItemStack(TracksItems.SMALL_WHEEL_TIRE.get());
            world.use(pos, small);
            assertEquals(1, small.getCount());
            assertEquals(WheelProfiles.SMALL_WHEEL.id(), be.getState(WheelMountBlockEntity.PROFILE_ID));
            assertEquals(1, world.player.getInventory().countItem(TracksItems.LARGE_WHEEL_TIRE.get()));

            // The landing gear tire uses the SMALL visual model; swapping it in hands the small
            // tire back, which is the one counted after removal.
            ItemStack landingGear = new ItemStack(TracksItems.LANDING_GEAR_WHEEL_TIRE.get());
            world.use(pos, landingGear);
            assertEquals(1, landingGear.getCount());
            assertEquals(WheelTireItem.VisualModel.SMALL, be.wheelVisualModel());

            world.use(pos, ItemStack.EMPTY);
            assertFalse(be.hasTire());
            assertEquals(1, world.player.getInventory().countItem(TracksItems.SMALL_WHEEL_TIRE.get()));
        }
    }

    @Test
    void commandsSetTheirFieldsAndEveryPersistentFieldSurvivesASave() {
        try (TestWorld world = new TestWorld()) {
            BlockPos pos = world.place(new BlockPos(0, 1, 0), TracksBlocks.WHEEL_MOUNT.get(), Direction.EAST);
            world.use(pos, new ItemStack(TracksItems.SMALL_WHEEL_TIRE.get()));
            world.tick(1);
            WheelMountBlockEntity be = world.blockEntity(pos);
            // Fills every screen field and names the device "Left front"; the returned keys are
            // not used here.
            TestWorld.sendEveryScreenCommand(be, "Left front");

            // Applying the large_wheel profile must change the radius but keep the current
            // hardness.
            double hardness = be.getState(WheelMountBlockEntity.HARDNESS);
            assertTrue(send(be, WheelMountBlockEntity.SET_PROFILE_ID, "large_wheel"));
            assertTrue(be.dispatchCommand(WheelMountBlockEntity.APPLY_PROFILE.id(), null, world.player));
            assertEquals(WheelProfiles.LARGE_WHEEL.radius(), be.getState(WheelMountBlockEntity.RADIUS));
            assertEquals(hardness, be.getState(WheelMountBlockEntity.HARDNESS));
            // APPLY_HARDNESS recomputes from the profile: at hardness 4 the damping is the large
            // wheel's times 2 and the target compression is halved, and the max steer of 45 set
            // before is kept as well.
            assertTrue(send(be, WheelMountBlockEntity.SET_HARDNESS, 4.0));
            assertTrue(send(be, WheelMountBlockEntity.SET_MAX_STEER, 45.0));
            assertTrue(be.dispatchCommand(WheelMountBlockEntity.APPLY_HARDNESS.id(), null, world.player));
            assertEquals(WheelProfiles.LARGE_WHEEL.dampingRatio() * 2.0, be.getState(WheelMountBlockEntity.DAMPING_RATIO), 1e-9);
            assertEquals(WheelProfiles.LARGE_WHEEL.targetCompressionRatio() / 2.0, be.getState(WheelMountBlockEntity.TARGET_COMPRESSION_RATIO), 1e-9);
            assertEquals(45.0, be.getState(WheelMountBlockEntity.MAX_STEER_DEG));
            // RESET_OFFSET must zero the forward, axial and vertical offsets together.
            assertTrue(be.dispatchCommand(WheelMountBlockEntity.RESET_OFFSET.id(), null, world.player));
            assertEquals(List.of(0.0, 0.0, 0.0), List.of(be.getState(WheelMountBlockEntity.OFFSET_FORWARD),
                    be.getState(WheelMountBlockEntity.OFFSET_AXIAL), be.getState(WheelMountBlockEntity.OFFSET_VERTICAL)));

            // A blank name, a zero or negative radius and an unknown variant are each refused, and
            // the three asserts after check that the earlier values are unchanged.
            assertFalse(send(be, WheelMountBlockEntity.SET_DEVICE_NAME, " "));
            // set_radius is sent by its raw id with a DoubleTag, with no key in use.
            assertFalse(be.dispatchCommand(command("set_radius"), DoubleTag.valueOf(0.0), world.player));
            assertFalse(be.dispatchCommand(command("set_radius"), DoubleTag.valueOf(-1.0), world.player));
            assertFalse(send(be, WheelMountBlockEntity.SET_VISUAL_VARIANT, "chrome"));
            assertEquals("Left front", be.getState(WheelMountBlockEntity.DEVICE_NAME));
            assertEquals(WheelProfiles.LARGE_WHEEL.radius(), be.getState(WheelMountBlockEntity.RADIUS));
            assertEquals("no_lower_rib", be.getState(WheelMountBlockEntity.VISUAL_VARIANT));

            // A steer of 40 is within the max of 45; the reloaded entity must hold it, and its own
            // save must equal the first one, so nothing is lost or added.
            assertTrue(send(be, WheelMountBlockEntity.SET_STEER, 40.0));
            CompoundTag saved = be.saveWithoutMetadata(world.level.registryAccess());
            WheelMountBlockEntity loaded = new WheelMountBlockEntity(pos, be.getBlockState());
            loaded.loadWithComponents(saved, world.level.registryAccess());
            assertEquals(40.0, loaded.getState(WheelMountBlockEntity.STEER));
            assertEquals(saved, loaded.saveWithoutMetadata(world.level.registryAccess()));
        }
    }

    @Test
    void plantPortSamplesTheWheelAndTakesSteerAndBrake() {
        try (TestWorld world = new TestWorld().stoneGround(1)) {
            // The body starts at height 3 above stone; two ticks, a substep and a tick come before
            // the sample so the wheel can report grounded with a load.
            ServerSubLevel body = world.body(0.5, 3.0, 0.5);
            BlockPos pos = world.mount(body, TracksBlocks.WHEEL_MOUNT.get(), TracksItems.STANDARD_WHEEL_TIRE.get());
            WheelMountBlockEntity be = world.blockEntity(pos);
            be.setSpeed(30f);
            world.tick(2);
            world.substep();
            world.tick(1);

            PlantPort port = CimulinkWorldRuntimes.forLevel(world.level).plantPort(be.plantEndpointId()).orElseThrow();
            Map<String, Double> sample = port.sample();
            assertEquals(1.0, sample.get("grounded"));
            assertEquals(30.0, sample.get("rpm"));
            // 30 rpm is 30 * 2pi / 60 = pi rad/s, which is the expected targetSpeed.
            assertEquals(Math.PI, sample.get("targetSpeed"), 1e-9);
            assertTrue(sample.get("load") > 0.0);

            // steer and brake are accepted as inputs and throttle is not; after a tick, a substep
            // and a tick, steer must show as both the stored setting and the current value.
            assertTrue(port.writeInput("steer", 15.0, 1));
            assertTrue(port.writeInput("brake", 0.5, 2));
            assertFalse(port.writeInput("throttle", 1.0, 3));
            world.tick(1);
            world.substep();
            world.tick(1);
            assertEquals(15.0, be.getState(WheelMountBlockEntity.STEER));
            assertEquals(15.0, be.getState(WheelMountBlockEntity.CURRENT_STEER));
            assertEquals(0.5, be.getState(WheelMountBlockEntity.CURRENT_BRAKE));

            // Removing the block must remove the plant endpoint.
            world.level.removeBlock(pos, false);
            assertTrue(CimulinkWorldRuntimes.forLevel(world.level).plantPort(be.plantEndpointId()).isEmpty());
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void clientCopyAnimatesFromSyncedFieldsAndDrawsTheTireAndVariantParts() {
        try (TestWorld world = new TestWorld().stoneGround(1)) {
            ServerSubLevel body = world.body(0.5, 3.0, 0.5);
            // The body moves at 2 along z; the steer of 20 degrees is set after two ticks, and 60
            // ticks after the substep give the synced fields time to reach the client copy.
            body.linearVelocity().set(0, 0, 2);
            BlockPos pos = world.mount(body, TracksBlocks.WHEEL_MOUNT.get(), TracksItems.STANDARD_WHEEL_TIRE.get());
            WheelMountBlockEntity be = world.blockEntity(pos);
            world.tick(2);
            be.setSteer(20.0);
            world.tick(1);
            world.substep();
            world.tick(60);

            WheelMountBlockEntity client = world.clientBlockEntity(pos);
            assertEquals(2.0, client.getWheelTravel(1f), 1e-3);
            assertEquals(20.0, client.getSteeringDegrees(1f), 1e-3);
            double groundSpeed = client.getState(WheelMountBlockEntity.CURRENT_GROUND_SPEED);
            // The ground speed is the body speed along the steered heading: 2 * cos(20 deg) is
            // about 1.879.
            assertEquals(2.0 * Math.cos(Math.toRadians(20.0)), groundSpeed, 1e-6);
            // The wheel angle between partial ticks 0 and 1 is minus the ground speed in degrees
            // over 20: 1.879 rad is about 107.7 deg, so about -5.38, wrapped into -180..180.
            assertEquals(-Math.toDegrees(groundSpeed) / 20.0, Mth.wrapDegrees(client.getWheelAngle(1f) - client.getWheelAngle(0f)), 1e-3);

            // The renderer comes from the registered providers as a raw map value, so the cast to
            // the wheel mount type is unchecked.
            BlockEntityRenderer<WheelMountBlockEntity> renderer = (BlockEntityRenderer<WheelMountBlockEntity>) BlockEntityRenderers
                    .createEntityRenderers(new BlockEntityRendererProvider.Context()).get(TracksBlockEntities.WHEEL_MOUNT.get());
            // The default variant draws the rib, upper rib, spring base and coil before the tire,
            // and no_spring leaves only the lower rib and the tire.
            assertEquals(List.of("partial/simple_wheel_rib", "partial/simple_wheel_rib_upper", "partial/simple_wheel_spring_base",
                    "partial/simple_wheel_spring_coil", "simple_wheel"), draws(renderer, client));
            assertTrue(send(be, WheelMountBlockEntity.SET_VISUAL_VARIANT, "no_spring"));
            assertEquals(List.of("partial/simple_wheel_rib", "simple_wheel"), draws(renderer, client));
            assertTrue(send(be, WheelMountBlockEntity.SET_VISUAL_VARIANT, "no_lower_rib"));
            // With no_lower_rib set, each sized tire draws only its own model, and every entry is
            // checked on its own, so the map's iteration order does not matter.
            Map.of(TracksItems.SMALL_WHEEL_TIRE.get(), "small_simple_wheel", TracksItems.MEDIUM_WHEEL_TIRE.get(), "med_simple_wheel",
                    TracksItems.LARGE_WHEEL_TIRE.get(), "large_simple_wheel").forEach((tire, model) -> {
                        world.use(pos, new ItemStack(tire));
                        world.tick(1);
                        assertEquals(List.of(model), draws(renderer, client));
                    });
            // With no tire installed, nothing is drawn at all.
            world.use(pos, ItemStack.EMPTY);
            world.tick(1);
            assertEquals(List.of(), draws(renderer, client));
        }
    }

    @Test
    void commandValuesKeepToTheMountsLimits() {
        try (TestWorld world = new TestWorld()) {
            BlockPos pos = world.place(new BlockPos(0, 1, 0), TracksBlocks.WHEEL_MOUNT.get(), Direction.EAST);
            WheelMountBlockEntity be = world.blockEntity(pos);
            // -50 is clamped to -30, and lowering the max steer to 10 then pulls the stored -30 in
            // to -10.
            assertTrue(send(be, WheelMountBlockEntity.SET_STEER, -50.0));
            assertEquals(-30.0, be.getState(WheelMountBlockEntity.STEER));
            assertTrue(send(be, WheelMountBlockEntity.SET_MAX_STEER, 10.0));
            assertEquals(-10.0, be.getState(WheelMountBlockEntity.STEER));
            // The brake is capped at 1, hardness at 4, and the forward offset at 3; that offset is
            // sent by raw id with a null player.
            assertTrue(send(be, WheelMountBlockEntity.SET_BRAKE, 2.0));
            assertEquals(1.0, be.getState(WheelMountBlockEntity.BRAKE));
            assertTrue(send(be, WheelMountBlockEntity.SET_HARDNESS, 10.0));
            assertEquals(4.0, be.getState(WheelMountBlockEntity.HARDNESS));
            assertTrue(be.dispatchCommand(command("set_offset_forward"), DoubleTag.valueOf(5.0), null));
            assertEquals(3.0, be.getState(WheelMountBlockEntity.OFFSET_FORWARD));
            // An unknown profile id falls back to the fallback profile instead of being refused.
            assertTrue(send(be, WheelMountBlockEntity.SET_PROFILE_ID, "monster_wheel"));
            assertEquals(WheelProfiles.fallback().id(), be.getState(WheelMountBlockEntity.PROFILE_ID));
        }
    }

    /**
     * Both faces on the axle take a shaft. Forward is south for an east-west axle and east for a
     * north-south one; opposite sides cancel, and the facing side brakes.
     */
    @Test
    void shaftOnTheAxleAndRedstoneOnTheDefaultSidesSteersAndBrakes() {
        // With the east-facing mount, south is forward, so redstone there steers +30, and its
        // facing side, east, brakes; the south-facing mount gets redstone on its west, which
        // steers -30.
        try (TestWorld world = new TestWorld()) {
            BlockPos east = world.place(new BlockPos(0, 1, 0), TracksBlocks.WHEEL_MOUNT.get(), Direction.EAST);
            BlockPos south = world.place(new BlockPos(0, 1, 3), TracksBlocks.WHEEL_MOUNT.get(), Direction.SOUTH);
            // The shafts sit on the two axle faces, which are west and east for the east-facing
            // mount and north and south for the south-facing one.
            assertEquals(List.of(Direction.WEST, Direction.EAST), shaftFaces(world, east));
            assertEquals(List.of(Direction.NORTH, Direction.SOUTH), shaftFaces(world, south));
            world.tick(1);

            world.level.setBlock(east.relative(Direction.SOUTH), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
            world.level.setBlock(east.relative(Direction.EAST), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
            world.level.setBlock(south.relative(Direction.WEST), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
            world.tick(1);
            WheelMountBlockEntity be = world.blockEntity(east);
            assertEquals(30.0, be.getState(WheelMountBlockEntity.STEER));
            assertEquals(1.0, be.getState(WheelMountBlockEntity.BRAKE));
            assertEquals(-30.0, world.<WheelMountBlockEntity>blockEntity(south).getState(WheelMountBlockEntity.STEER));

            // Adding redstone to the north cancels the south signal, so the steer returns to 0,
            // and removing the east block releases the brake.
            world.level.setBlock(east.relative(Direction.NORTH), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
            world.level.removeBlock(east.relative(Direction.EAST), false);
            world.tick(1);
            assertEquals(0.0, be.getState(WheelMountBlockEntity.STEER));
            assertEquals(0.0, be.getState(WheelMountBlockEntity.BRAKE));
        }
    }

    /**
     * Lists the faces, in Direction.values() order, for which the block reports a shaft.
     */
    private static List<Direction> shaftFaces(TestWorld world, BlockPos pos) {
        BlockState state = world.level.getBlockState(pos);
        return Arrays.stream(Direction.values())
                .filter(face -> TracksBlocks.WHEEL_MOUNT.get().hasShaftTowards(world.level, pos, state, face)).toList();
    }

    /**
     * Renders once at partial tick 0 into a fresh recorder and returns each drawn model path with
     * its leading "block/" cut off.
     */
    private static List<String> draws(BlockEntityRenderer<WheelMountBlockEntity> renderer, WheelMountBlockEntity be) {
        RecordingVertexConsumer recorder = new RecordingVertexConsumer();
        renderer.render(be, 0f, new PoseStack(), type -> recorder, 0xF000F0, 0);
        return recorder.draws().stream().map(draw -> draw.model().getPath().substring("block/".length())).toList();
    }

    /**
     * Builds a raw command id under wheel_mount/ for tests that send a tag by hand.
     */
    private static ResourceLocation command(String name) {
        return Tracks.id("wheel_mount/" + name);
    }

    /**
     * Encodes the value for the key's type with TestWorld.encode and dispatches it with a null
     * player; returns whether the command was accepted.
     */
    private static boolean send(WheelMountBlockEntity be, CommandKey<?> command, Object value) {
        return be.dispatchCommand(command.id(), TestWorld.encode(command, value), null);
    }
}
