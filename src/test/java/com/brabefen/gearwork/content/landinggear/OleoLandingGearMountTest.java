/*
 * Exercises the oleo landing gear mount block entity across its life. Gear is installed, swapped
 * and removed by hand, and the block's shape is checked. A fold takes thirty ticks and is started
 * by command, redstone or the control port. Physics on a body covers support force, braking, the
 * steer limit and leaving the ground. Screen commands, save and load, the default redstone
 * channels, the plant port's samples and inputs, client animation and rendering, and refused
 * inputs are checked as well. Helpers place a mount on open ground or on a body, run one physics
 * substep and read the body's force, and fetch the plant port from the level's cimulink runtime.
 * Another helper records what the registered renderer draws.
 */
package com.brabefen.gearwork.content.landinggear;

import static com.brabefen.gearwork.content.landinggear.OleoLandingGearMountBlockEntity.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.gearwork.TestWorld;
import com.brabefen.gearwork.Tracks;
import com.brabefen.gearwork.registry.TracksBlockEntities;
import com.brabefen.gearwork.registry.TracksBlocks;
import com.brabefen.gearwork.registry.TracksItems;
import com.brabefen.gearwork.wheel.model.WheelProfiles;
import com.brabefen.synaxis.foundation.cimulink.game.body.PlantPort;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntimes;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.RecordingVertexConsumer;
import com.tterrag.registrate.util.entry.ItemEntry;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3dc;
import org.junit.jupiter.api.Test;

/** The mount faces EAST: axle along X, forward along Z, default steer on SOUTH (+) and NORTH (-), brake on EAST, trigger UP. */
class OleoLandingGearMountTest {

    @Test
    void gearIsInstalledWithItsPresetReplacedGearGoesBackAndAnEmptyHandTakesItOut() {
        try (TestWorld world = new TestWorld()) {
            // Not on a body, so this mount has no physics and only its item handling and state are
            // checked.
            BlockPos pos = onGround(world);
            OleoLandingGearMountBlockEntity be = world.blockEntity(pos);
            // Installing from a one-item stack uses up that item, leaving the hand empty.
            assertEquals(InteractionResult.SUCCESS, world.use(pos, new ItemStack(TracksItems.OLEO_WHEEL.get())));
            assertTrue(world.player.getItemInHand(InteractionHand.MAIN_HAND).isEmpty());
            // Putting a different gear on an occupied mount succeeds and returns the previous gear
            // to the inventory.
            assertEquals(InteractionResult.SUCCESS, world.use(pos, new ItemStack(TracksItems.LANDING_GEAR_WHEEL_TIRE.get())));
            assertEquals(1, world.player.getInventory().countItem(TracksItems.OLEO_WHEEL.get()));
            // A custom radius, set so the next install can show that the gear's preset overwrites
            // it.
            be.dispatchCommand(SET_RADIUS.id(), DoubleTag.valueOf(2.0), world.player);

            assertEquals(InteractionResult.SUCCESS, world.use(pos, new ItemStack(TracksItems.TWIN_OLEO_WHEEL.get())));
            // After the twin oleo wheel goes in, the radius is the landing gear wheel preset
            // again, not 2.0.
            assertEquals(WheelProfiles.LANDING_GEAR_WHEEL.radius(), be.getState(RADIUS));
            assertEquals(1, world.player.getInventory().countItem(TracksItems.LANDING_GEAR_WHEEL_TIRE.get()));
            // The label is read only after a tick has passed since the install.
            world.tick(1);
            assertEquals("Twin Oleo Wheel", be.getState(GEAR_LABEL));

            // An empty hand on a mount with gear takes the gear out, clearing the stack and
            // returning the item.
            assertEquals(InteractionResult.SUCCESS, world.use(pos, ItemStack.EMPTY));
            assertTrue(be.getState(GEAR_STACK).isEmpty());
            assertEquals(1, world.player.getInventory().countItem(TracksItems.TWIN_OLEO_WHEEL.get()));

            // Only the top two pixels are solid, for the outline and for collision.
            BlockState state = world.level.getBlockState(pos);
            // The collision shape and the outline shape are both held to the same two-pixel slab.
            for (VoxelShape shape : List.of(state.getCollisionShape(world.level, pos, CollisionContext.empty()),
                    TracksBlocks.OLEO_LANDING_GEAR_MOUNT.get().getShape(state, world.level, pos, CollisionContext.empty()))) {
                Vec3 above = pos.getCenter().add(0, 1, 0);
                Vec3 below = pos.getCenter().add(0, -1, 0);
                // From above, the first face the ray reaches is the block's top at y + 1.
                assertEquals(pos.getY() + 1.0, shape.clip(above, below, pos).getLocation().y, 1e-9);
                // From below, the first face is at y + 14/16, so the solid part is the top 2/16 of
                // the block.
                assertEquals(pos.getY() + 14.0 / 16.0, shape.clip(below, above, pos).getLocation().y, 1e-9);
            }
        }
    }

    @Test
    void redstoneEdgeAndCommandToggleAFoldOfThirtyTicksThatLeavesPhysicsPastHalfway() {
        try (TestWorld world = new TestWorld().stoneGround(1)) {
            ServerSubLevel body = world.body(0.5, 2.5, 0.5);
            BlockPos pos = mount(world, body, TracksItems.OLEO_WHEEL);
            OleoLandingGearMountBlockEntity be = world.blockEntity(pos);

            // TOGGLE_GEAR takes no payload, and the first toggle starts a retract.
            assertTrue(be.dispatchCommand(TOGGLE_GEAR.id(), null, world.player));
            world.tick(15);
            // After 15 of the 30 fold ticks, progress is 15/30 = 0.5.
            assertEquals(0.5, be.getState(PROGRESS), 1e-9);
            // At exactly halfway the wheel still pushes the body up.
            assertTrue(force(world, body).y() > 0.0);
            world.tick(1);
            // One tick past halfway (16/30) the wheel is no longer active and the body gets no
            // force at all.
            assertFalse(be.getState(CURRENT_WHEEL_ACTIVE));
            assertEquals(0.0, force(world, body).length());
            world.tick(14);
            // 15 + 1 + 14 = 30 ticks completes the fold.
            assertEquals(1.0, be.getState(PROGRESS), 1e-9);

            // The class comment puts the trigger on UP. Powering the block above gives a rising
            // edge that sends the gear back down, and 30 ticks later progress is back at 0.
            power(world, pos.above());
            world.tick(30);
            assertFalse(be.getState(TARGET_RETRACTED));
            assertEquals(0.0, be.getState(PROGRESS), 1e-9);
        }
    }

    @Test
    void onABodyTheGearHoldsItUpInReachBrakesAgainstMotionSteersWithinItsMaximumAndPublishesStatus() {
        try (TestWorld world = new TestWorld().stoneGround(1)) {
            ServerSubLevel body = world.body(0.5, 2.5, 0.5);
            BlockPos pos = mount(world, body, TracksItems.OLEO_WHEEL);
            OleoLandingGearMountBlockEntity be = world.blockEntity(pos);
            // The body at y 2.5 is close enough to the stone for the gear to reach it on the first
            // step and push upward.
            assertTrue(step(world, body).y() > 0.0);
            assertTrue(be.getState(CURRENT_GROUNDED));
            assertTrue(be.getState(CURRENT_COMPRESSION) > 0.0);

            // The class comment makes Z the forward axis for an EAST-facing mount, so this moves
            // the body forward at 2.0.
            body.linearVelocity().set(0.0, 0.0, 2.0);
            double rolling = step(world, body).z();
            be.dispatchCommand(SET_BRAKE.id(), DoubleTag.valueOf(1.0), world.player);
            double braked = step(world, body).z();
            // Rolling force along Z is at most zero, and full brake makes it more negative, so
            // braking opposes the forward motion.
            assertTrue(rolling <= 0.0 && braked < rolling, rolling + " then " + braked);
            // The published ground speed equals the 2.0 set on the body.
            assertEquals(2.0, be.getState(CURRENT_GROUND_SPEED), 1e-9);

            be.dispatchCommand(SET_STEER.id(), DoubleTag.valueOf(45.0), world.player);
            step(world, body);
            // Asking for 45 gives a current steer of 30, the mount's maximum.
            assertEquals(30.0, be.getState(CURRENT_STEER));

            // Lifting the body 3 blocks takes the wheel out of reach, so it gives no force and
            // reports not grounded.
            body.logicalPose().position().add(0.0, 3.0, 0.0);
            assertEquals(0.0, step(world, body).length());
            assertFalse(be.getState(CURRENT_GROUNDED));
        }
    }

    @Test
    void everyScreenCommandSetsItsFieldAndPersistentFieldsWithTheFoldSurviveSaveAndLoad() {
        try (TestWorld world = new TestWorld()) {
            BlockPos pos = onGround(world);
            world.use(pos, new ItemStack(TracksItems.TWIN_OLEO_WHEEL.get()));
            world.tick(1);
            OleoLandingGearMountBlockEntity be = world.blockEntity(pos);

            // Keys changed outside the screen commands: the installed gear, plus the fold target
            // and progress changed below.
            List<StateKey<?>> edited = new ArrayList<>(List.of(GEAR_STACK, TARGET_RETRACTED, PROGRESS));
            // sendEveryScreenCommand returns the keys it edited, and they join the list compared
            // after the reload.
            edited.addAll(TestWorld.sendEveryScreenCommand(be, "Nose Gear"));
            assertEquals(0.0, be.getState(OFFSET_FORWARD));
            assertFalse(be.getState(TARGET_RETRACTED));

            be.dispatchCommand(SET_STEER.id(), DoubleTag.valueOf(40.0), world.player);
            be.dispatchCommand(TOGGLE_GEAR.id(), null, world.player);
            // 10 of the 30 fold ticks leaves progress at 10/30 = 1/3 in the saved state.
            world.tick(10);
            CompoundTag saved = be.saveWithoutMetadata(world.level.registryAccess());
            // A fresh entity that is not placed in the level, so everything it holds comes from
            // the saved tag.
            OleoLandingGearMountBlockEntity loaded = new OleoLandingGearMountBlockEntity(pos, be.getBlockState());
            loaded.loadWithComponents(saved, world.level.registryAccess());
            assertEquals(40.0, loaded.getState(STEER));
            assertEquals(1.0 / 3.0, loaded.getState(PROGRESS), 1e-9);
            for (StateKey<?> key : edited) {
                // Values are compared through their string form so every key type, item stacks
                // included, is checked the same way.
                assertEquals(String.valueOf(be.getState(key)), String.valueOf(loaded.getState(key)), key.id().toString());
            }
        }
    }

    @Test
    void defaultRedstoneChannelsSteerFromTheForwardSidesAndBrakeFromTheAxleSide() {
        try (TestWorld world = new TestWorld()) {
            BlockPos pos = onGround(world);
            OleoLandingGearMountBlockEntity be = world.blockEntity(pos);
            world.tick(1);
            // Following the class comment, SOUTH drives positive steer and EAST drives the brake.
            // A redstone block gives full power, which maps to the 30-degree maximum and a brake
            // of 1.
            power(world, pos.relative(Direction.SOUTH));
            power(world, pos.relative(Direction.EAST));
            world.tick(1);
            assertEquals(30.0, be.getState(STEER), 1e-9);
            assertEquals(1.0, be.getState(BRAKE), 1e-9);

            // Clearing SOUTH before powering NORTH leaves only the negative steer side active,
            // giving -30.
            world.level.removeBlock(pos.relative(Direction.SOUTH), false);
            power(world, pos.relative(Direction.NORTH));
            world.tick(1);
            assertEquals(-30.0, be.getState(STEER), 1e-9);
            // The client copy of the entity receives the same steer value.
            assertEquals(-30.0, world.<OleoLandingGearMountBlockEntity>clientBlockEntity(pos).getState(STEER), 1e-9);
        }
    }

    @Test
    void controlPortIsRegisteredUnderItsEndpointSamplesTakesSteerBrakeTriggerAndGoesWithTheBlock() {
        try (TestWorld world = new TestWorld().stoneGround(1)) {
            ServerSubLevel body = world.body(0.5, 2.5, 0.5);
            BlockPos pos = mount(world, body, TracksItems.OLEO_WHEEL);
            OleoLandingGearMountBlockEntity be = world.blockEntity(pos);
            step(world, body);
            PlantPort port = port(world, be);
            // The port is registered under the entity's own plant endpoint id.
            assertEquals(be.plantEndpointId(), port.endpointId());
            assertEquals(1.0, port.sample().get("grounded"));
            assertEquals(1.0, port.sample().get("deployed"));
            // After one grounded step the port reports grounded, deployed and a positive load.
            assertTrue(port.sample().get("load") > 0.0);

            assertTrue(port.writeInput("steer", -12.0, 1));
            assertTrue(port.writeInput("brake", 0.5, 1));
            assertTrue(port.writeInput("trigger", 1.0, 1));
            // steer, brake and trigger are accepted inputs; throttle is not an input of this port,
            // so the write is refused.
            assertFalse(port.writeInput("throttle", 1.0, 1));
            world.tick(2);
            assertEquals(-12.0, be.getState(STEER));
            assertEquals(0.5, be.getState(BRAKE));
            // The trigger write of 1.0 starts a retract, and steer and brake take the written
            // values within two ticks.
            assertTrue(be.getState(TARGET_RETRACTED));
            // With the fold under way, the port samples moving as 1.
            assertEquals(1.0, port(world, be).sample().get("moving"));

            world.level.removeBlock(pos, false);
            // Removing the block takes its port out of the runtime at once.
            assertTrue(CimulinkWorldRuntimes.forLevel(world.level).plantPort(be.plantEndpointId()).isEmpty());
        }
    }

    @Test
    void clientTickAnimatesFoldAndWheelAndTheRendererDrawsTheInstalledGearUntilFullyRetracted() {
        try (TestWorld world = new TestWorld().stoneGround(1)) {
            ServerSubLevel body = world.body(0.5, 2.5, 0.5);
            BlockPos pos = mount(world, body, TracksItems.TWIN_OLEO_WHEEL);
            OleoLandingGearMountBlockEntity client = world.clientBlockEntity(pos);
            body.linearVelocity().set(0.0, 0.0, 2.0);
            // Twenty forward steps give the wheel spin, so its angle changes across a tick.
            for (int i = 0; i < 20; i++) {
                step(world, body);
            }
            // Different angles at partial ticks 0 and 1 show the wheel angle is interpolated
            // within a tick.
            assertNotEquals(client.getWheelAngle(0.0f), client.getWheelAngle(1.0f));
            List<RecordingVertexConsumer.Draw> deployed = render(client);
            // Three draws in order: upper strut, lower strut, then the installed wheel model. The
            // "block/" prefix is stripped before comparing.
            assertEquals(List.of("partial/oleo_strut_upper", "partial/oleo_strut_lower", "oleo_wheel_twin"),
                    deployed.stream().map(draw -> draw.model().getPath().substring("block/".length())).toList());
            world.use(pos, new ItemStack(TracksItems.OLEO_WHEEL.get()));
            world.tick(1);
            // After swapping to the single oleo wheel and one tick, the third draw uses the
            // single-wheel model.
            assertEquals("block/oleo_wheel_single", render(client).get(2).model().getPath());

            world.<OleoLandingGearMountBlockEntity>blockEntity(pos).dispatchCommand(TOGGLE_GEAR.id(), null, world.player);
            world.tick(10);
            float folding = client.getFoldProgress(1.0f);
            // 10 of the 30 fold ticks is 1/3, and the client's progress must lie between 0.1 and
            // 0.5.
            assertTrue(folding > 0.1f && folding < 0.5f, "fold " + folding);
            // The wheel's transform during the fold differs from its transform when fully
            // deployed.
            assertNotEquals(deployed.get(2).transform(), render(client).get(2).transform());
            world.tick(50);
            // Once the fold has had ample time to finish, the renderer draws nothing.
            assertTrue(render(client).isEmpty());
        }
    }

    @Test
    void refusedItemsAndEmptyHandsChangeNothingAndCreativeKeepsTheHeldStack() {
        try (TestWorld world = new TestWorld()) {
            BlockPos pos = onGround(world);
            OleoLandingGearMountBlockEntity be = world.blockEntity(pos);
            // An empty hand on a mount with no gear does nothing and returns PASS.
            assertEquals(InteractionResult.PASS, world.use(pos, ItemStack.EMPTY));
            // A large wheel tire is not landing gear, so it is refused and the held stack keeps
            // its one item.
            assertEquals(InteractionResult.PASS, world.use(pos, new ItemStack(TracksItems.LARGE_WHEEL_TIRE.get())));
            assertEquals(1, world.player.getItemInHand(InteractionHand.MAIN_HAND).getCount());
            assertTrue(be.getState(GEAR_STACK).isEmpty());

            world.player.getAbilities().instabuild = true;
            assertEquals(InteractionResult.SUCCESS, world.use(pos, new ItemStack(TracksItems.OLEO_WHEEL.get())));
            // In creative mode the gear is installed but the held stack keeps its count.
            assertEquals(1, world.player.getItemInHand(InteractionHand.MAIN_HAND).getCount());
            assertTrue(be.hasGear());
        }
    }

    @Test
    void refusedCommandsChangeNothingAndSteerAndBrakeKeepToTheirLimitsWhateverTheSource() {
        try (TestWorld world = new TestWorld()) {
            OleoLandingGearMountBlockEntity be = world.blockEntity(onGround(world));
            world.tick(1);
            // A snapshot of the saved tag, to show that none of the refused commands below alters
            // any saved state.
            CompoundTag before = be.saveWithoutMetadata(world.level.registryAccess());
            // An id this entity has no command for is refused.
            assertFalse(be.dispatchCommand(Tracks.id("oleo_landing_gear/set_gear"), DoubleTag.valueOf(1.0), world.player));
            // Wrong payload types, a blank name, and strings that name no fold direction or
            // trigger side are all refused.
            assertFalse(be.dispatchCommand(SET_RADIUS.id(), StringTag.valueOf("big"), world.player));
            assertFalse(be.dispatchCommand(SET_DEVICE_NAME.id(), StringTag.valueOf("  "), world.player));
            assertFalse(be.dispatchCommand(SET_FOLD_DIRECTION.id(), StringTag.valueOf("up"), world.player));
            assertFalse(be.dispatchCommand(SET_TRIGGER_SIDE.id(), StringTag.valueOf("sideways"), world.player));
            // Numeric payloads out of range are refused: a zero radius, a negative maximum steer,
            // a NaN steer and a zero steer rate.
            assertFalse(be.dispatchCommand(SET_RADIUS.id(), DoubleTag.valueOf(0.0), world.player));
            assertFalse(be.dispatchCommand(SET_MAX_STEER.id(), DoubleTag.valueOf(-1.0), world.player));
            assertFalse(be.dispatchCommand(SET_STEER.id(), DoubleTag.valueOf(Double.NaN), world.player));
            assertFalse(be.dispatchCommand(SET_STEER_RATE.id(), DoubleTag.valueOf(0.0), world.player));
            assertEquals(before, be.saveWithoutMetadata(world.level.registryAccess()));

            be.dispatchCommand(SET_STEER.id(), DoubleTag.valueOf(25.0), world.player);
            be.dispatchCommand(SET_MAX_STEER.id(), DoubleTag.valueOf(10.0), world.player);
            // Lowering the maximum to 10 clamps the steer already set to 25 down to 10.
            assertEquals(10.0, be.getState(STEER));
            PlantPort port = port(world, be);
            port.writeInput("steer", Double.NaN, 1);
            port.writeInput("brake", 5.0, 1);
            // A NaN steer from the port is ignored and leaves 10, while a brake of 5 is clamped to
            // 1.
            assertEquals(10.0, be.getState(STEER));
            assertEquals(1.0, be.getState(BRAKE));
            port.writeInput("steer", -80.0, 2);
            // -80 is clamped to the negative limit of -10.
            assertEquals(-10.0, be.getState(STEER));
        }
    }

    @Test
    void onlyRisingTriggerEdgesOnTheChosenSideToggleAndEdgesWithinOneTickPairUp() {
        try (TestWorld world = new TestWorld()) {
            BlockPos pos = onGround(world);
            OleoLandingGearMountBlockEntity be = world.blockEntity(pos);
            world.tick(1);
            PlantPort port = port(world, be);
            port.writeInput("trigger", 1.0, 1);
            port.writeInput("trigger", 0.0, 2);
            // 1, 0, 1 is two rising edges, so the two toggles cancel and the gear stays deployed.
            port.writeInput("trigger", 1.0, 3);
            world.tick(1);
            assertFalse(be.getState(TARGET_RETRACTED));

            // With the trigger side moved to west, power above the block no longer counts as a
            // trigger.
            be.dispatchCommand(SET_TRIGGER_SIDE.id(), StringTag.valueOf("west"), world.player);
            power(world, pos.above());
            world.tick(2);
            assertFalse(be.getState(TARGET_RETRACTED));
            power(world, pos.relative(Direction.WEST));
            // Powering the west side gives a rising edge, which starts a retract.
            world.tick(5);
            assertTrue(be.getState(TARGET_RETRACTED));

            // Loaded again with the trigger still powered: no edge.
            OleoLandingGearMountBlockEntity loaded = new OleoLandingGearMountBlockEntity(pos, be.getBlockState());
            // The reloaded entity replaces the one in the level while the west input is still
            // powered.
            loaded.loadWithComponents(be.saveWithoutMetadata(world.level.registryAccess()), world.level.registryAccess());
            world.level.setBlockEntity(loaded);
            world.tick(1);
            // Power that was already on when the entity loaded is not treated as a new edge, so
            // the gear stays retracted.
            assertTrue(loaded.getState(TARGET_RETRACTED));
        }
    }

    @Test
    void takingOutTheGearDropsItsWheelFromPhysicsAtOnce() {
        try (TestWorld world = new TestWorld().stoneGround(1)) {
            ServerSubLevel body = world.body(0.5, 2.5, 0.5);
            BlockPos pos = mount(world, body, TracksItems.OLEO_WHEEL);
            // A force reading is taken while the wheel is active, so its later absence comes from
            // the removal.
            assertTrue(force(world, body).y() > 0.0);
            world.use(pos, ItemStack.EMPTY);
            // No tick runs between taking the gear out and the next substep, yet the body already
            // gets no force.
            assertEquals(0.0, force(world, body).length());
        }
    }

    private static BlockPos onGround(TestWorld world) {
        // At (0, 5, 0) facing EAST and not on a body; the tests that use this add no ground under
        // it.
        return world.place(new BlockPos(0, 5, 0), TracksBlocks.OLEO_LANDING_GEAR_MOUNT.get(), Direction.EAST);
    }

    private static void power(TestWorld world, BlockPos pos) {
        // UPDATE_ALL notifies the neighbours, so the mount sees the power change.
        world.level.setBlock(pos, Blocks.REDSTONE_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
    }

    /** A mount facing EAST in the centre of {@code body} with {@code gear} installed, ticked once. */
    private static BlockPos mount(TestWorld world, ServerSubLevel body, ItemEntry<? extends Item> gear) {
        // World.mount places the block on the body with the gear already installed, and the tick
        // that follows is the one described in the doc comment.
        BlockPos pos = world.mount(body, TracksBlocks.OLEO_LANDING_GEAR_MOUNT.get(), gear.get());
        world.tick(1);
        return pos;
    }

    private static Vector3dc force(TestWorld world, ServerSubLevel body) {
        // Runs one physics substep and reads the force it applied to this body.
        return world.substep().get(world.bodyId(body)).force();
    }

    /** One physics substep, then a tick that publishes what it found. */
    private static Vector3dc step(TestWorld world, ServerSubLevel body) {
        Vector3dc force = force(world, body);
        world.tick(1);
        return force;
    }

    private static PlantPort port(TestWorld world, OleoLandingGearMountBlockEntity be) {
        // orElseThrow fails the test when the entity has no port registered.
        return CimulinkWorldRuntimes.forLevel(world.level).plantPort(be.plantEndpointId()).orElseThrow();
    }

    @SuppressWarnings("unchecked")
    private static List<RecordingVertexConsumer.Draw> render(OleoLandingGearMountBlockEntity be) {
        // The renderer is looked up through the registered factories, so this covers the renderer
        // registered for the oleo landing gear mount type.
        BlockEntityRenderer<OleoLandingGearMountBlockEntity> renderer = (BlockEntityRenderer<OleoLandingGearMountBlockEntity>)
                BlockEntityRenderers.createEntityRenderers(new BlockEntityRendererProvider.Context())
                        .get(TracksBlockEntities.OLEO_LANDING_GEAR_MOUNT.get());
        RecordingVertexConsumer recorder = new RecordingVertexConsumer();
        // Every render type goes to the same recorder, so the draws come back in the order the
        // renderer issued them.
        renderer.render(be, 1.0f, new PoseStack(), type -> recorder, 0xF000F0, 0);
        return recorder.draws();
    }
}
