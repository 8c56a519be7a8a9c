/*
 * Runs the mod outside the game from a single main method. Loading comes first, because the
 * registry printouts and every holder get() below read what the load registered. It then builds a
 * server world, places a wheel-mount body over stone and installs a tire through the player's use
 * path, the same route a real click takes. Next it alternates server ticks with physics substeps,
 * keeping only the last substep's forces. It reads the wheel's state keys back from the block
 * entity.
 */
package com.brabefen.gearwork.example;

import com.brabefen.gearwork.Tracks;
import com.brabefen.gearwork.content.wheel.WheelMountBlockEntity;
import com.brabefen.gearwork.registry.TracksBlocks;
import com.brabefen.gearwork.registry.TracksCreativeTabs;
import com.brabefen.gearwork.registry.TracksItems;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.synaxis.foundation.physics.sable.SableBodyIds;
import com.simibubi.create.content.kinetics.base.HorizontalKineticBlock;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.nio.file.Path;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;

/**
 * Plays NeoForge for the mod: loads it, prints what it registered and its creative tab, then
 * runs a wheel mount on a small body just above stone ground and prints the wheel's status.
 */
public final class GearworkExample {
    public static void main(String[] args) {
        // Every later registry read and holder get() depends on this load having run first.
        ModLoader.load(Dist.CLIENT, Path.of("."));
        printRegistered("Blocks", BuiltInRegistries.BLOCK);
        printRegistered("Items", BuiltInRegistries.ITEM);
        printRegistered("Block entity types", BuiltInRegistries.BLOCK_ENTITY_TYPE);
        System.out.println("Creative tab " + Tracks.id("main") + ":");
        TracksCreativeTabs.MAIN.get().getDisplayItems()
                .forEach(stack -> System.out.println("  " + stack.getHoverName().getString()));

        MinecraftServer server = new MinecraftServer();
        ServerLevel level = server.overworld();
        // x and z each run from -3 to 3, so the ground is a 7 by 7 square of 49 stone blocks at y
        // = 0, whose top face is y = 1.
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                level.setBlock(new BlockPos(x, 0, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            }
        }

        // A one-block body holding a wheel mount, its block centre 1.5 blocks above the stone.
        ServerSubLevel body = SubLevelContainer.getContainer(level).allocateSubLevel();
        BlockPos mountPos = body.getPlot().getCenterBlock();
        level.setBlock(mountPos, TracksBlocks.WHEEL_MOUNT.get().defaultBlockState()
                .setValue(HorizontalKineticBlock.HORIZONTAL_FACING, Direction.EAST), Block.UPDATE_ALL);
        // The rotation point is the mount's block centre in plot coordinates. Setting the position
        // to the target minus that point is the pattern TestWorld.body uses to put a plot's centre
        // block centre at a world point, here (0.5, 2.5, 0.5), over the stone column at x = 0, z =
        // 0.
        body.logicalPose().rotationPoint().set(mountPos.getX() + 0.5, mountPos.getY() + 0.5, mountPos.getZ() + 0.5);
        body.logicalPose().position().set(0.5, 2.5, 0.5).sub(body.logicalPose().rotationPoint());
        body.setMass(200.0);
        // Identity scaled by 200 gives the same inertia of 200 about each axis, matching the 200
        // mass.
        body.inertiaTensor().identity().scale(200.0);

        ServerPlayer player = new ServerPlayer();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(TracksItems.STANDARD_WHEEL_TIRE.get()));
        // The hit lands at the mount's centre on its top face, as TestWorld.use does, so the tire
        // goes in through the block's own use handling rather than by setting state directly.
        player.gameMode.useItemOn(player, level, player.getItemInHand(InteractionHand.MAIN_HAND), InteractionHand.MAIN_HAND,
                new BlockHitResult(mountPos.getCenter(), Direction.UP, mountPos, false));

        // This id is the key for finding this body's entry in the forces map returned by each
        // substep.
        BodyId bodyId = SableBodyIds.of(level, body);
        // Initialised because the compiler cannot prove the loop body runs; afterwards it holds
        // only the fifth substep's result.
        Map<BodyId, SynaxisPhysics.AppliedForces> forces = Map.of();
        // Each of the 5 rounds is one server tick followed by one physics substep; each substep's
        // map replaces the previous one.
        for (int tick = 0; tick < 5; tick++) {
            server.tickServer();
            forces = SynaxisPhysics.runSubstep(level);
        }
        server.tickServer();

        // The cast holds because a wheel mount was placed at mountPos above; any other block
        // entity there would throw ClassCastException.
        WheelMountBlockEntity wheel = (WheelMountBlockEntity) level.getBlockEntity(mountPos);
        System.out.println("Wheel mount with " + wheel.getState(WheelMountBlockEntity.TIRE_LABEL) + ":");
        System.out.println("  grounded     " + wheel.getState(WheelMountBlockEntity.CURRENT_GROUNDED));
        System.out.println("  compression  " + wheel.getState(WheelMountBlockEntity.CURRENT_COMPRESSION));
        System.out.println("  rpm          " + wheel.getState(WheelMountBlockEntity.CURRENT_RPM));
        System.out.println("  target speed " + wheel.getState(WheelMountBlockEntity.CURRENT_TARGET_SPEED));
        System.out.println("  ground speed " + wheel.getState(WheelMountBlockEntity.CURRENT_GROUND_SPEED));
        // If the last substep applied no force to this body, its id is absent from the map and
        // "none" is printed instead.
        System.out.println("  body force   " + (forces.containsKey(bodyId) ? forces.get(bodyId).force() : "none"));
        server.stopServer();
    }

    /**
     * Walks the whole registry in its iteration order and prints only keys whose namespace is the
     * mod id, so vanilla and other mods' entries are skipped.
     */
    private static <T> void printRegistered(String title, Registry<T> registry) {
        System.out.println(title + ":");
        for (T entry : registry) {
            if (registry.getKey(entry).getNamespace().equals(Tracks.MOD_ID)) {
                System.out.println("  " + registry.getKey(entry));
            }
        }
    }
}
