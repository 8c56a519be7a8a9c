package com.brabefen.gearwork.content.track;

import com.brabefen.gearwork.TestWorld;
import com.brabefen.gearwork.Tracks;
import com.brabefen.gearwork.registry.TracksBlocks;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3dc;

/** Track mounts in a test world: placed in a row with their tracks, sent screen commands, stepped with physics. */
public final class TrackMounts {
    private TrackMounts() {
    }

    /** Mounts facing east going south from {@code start}, each with its track installed by the player (null: none). */
    public static TrackMountBlockEntity[] mounts(TestWorld world, BlockPos start, Item... tracks) {
        TrackMountBlockEntity[] mounts = new TrackMountBlockEntity[tracks.length];
        for (int i = 0; i < tracks.length; i++) {
            // Each mount is one block further along +z than the one before.
            BlockPos pos = world.place(start.offset(0, 0, i), TracksBlocks.TRACK_MOUNT.get(), Direction.EAST);
            if (tracks[i] != null) {
                world.use(pos, new ItemStack(tracks[i]));
            }
            // The block entity is fetched after the use, so it already holds its track.
            mounts[i] = world.blockEntity(pos);
        }
        return mounts;
    }

    /** The screen's command {@code gearwork:track_mount/<command>}; the payload is null for an action. */
    public static boolean send(TrackMountBlockEntity be, String command, Tag payload) {
        // No player is passed with the command.
        return be.dispatchCommand(Tracks.id("track_mount/" + command), payload, null);
    }

    /** A tick, one physics substep and another tick; the force the substep put on {@code body}. */
    public static Vector3dc step(TestWorld world, ServerSubLevel body) {
        // The tick before lets commands and speeds set before the call reach the substep. The tick
        // after lets state read later show that substep.
        world.tick(1);
        // Only the force from this substep is returned, looked up by the body's id.
        Vector3dc force = world.substep().get(world.bodyId(body)).force();
        world.tick(1);
        return force;
    }
}
