package com.brabefen.gearwork.track.physics;

import static com.brabefen.gearwork.content.track.TrackMounts.mounts;
import static com.brabefen.gearwork.content.track.TrackMounts.send;
import static com.brabefen.gearwork.content.track.TrackMounts.step;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.gearwork.TestWorld;
import com.brabefen.gearwork.content.track.TrackMountBlockEntity;
import com.brabefen.gearwork.registry.TracksItems;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.Tag;
import net.neoforged.fml.ModLoader;

import org.joml.Vector3dc;
import org.junit.jupiter.api.Test;

class TrackRunPhysicsTest {
    private static final ModLoader MODS = TestWorld.MODS;
    private static final Tag ON = ByteTag.valueOf((byte) 1);
    private static final Tag OFF = ByteTag.valueOf((byte) 0);

    private static void sendOk(TrackMountBlockEntity be, String command, Tag payload) {
        assertTrue(send(be, command, payload));
    }

    @Test
    void theRunSharesBrakeFreeSpinAndEnabledAcrossItsTracks() {
        try (TestWorld world = new TestWorld().stoneGround(1)) {
            ServerSubLevel body = world.body(0.5, 2.0, 0.5);
            TrackMountBlockEntity[] run = mounts(world, body.getPlot().getCenterBlock(), TracksItems.SUSPENSION_TRACK.get(),
                    TracksItems.PHYS_TRACK.get());
            TrackMountBlockEntity idler = run[0];
            TrackMountBlockEntity drive = run[1];

            drive.setSpeed(64f);
            double driven = step(world, body).z();
            sendOk(idler, "set_brake", DoubleTag.valueOf(0.5));
            double braked = step(world, body).z();
            assertTrue(braked > 0.0 && braked < driven);
            sendOk(idler, "set_brake", DoubleTag.valueOf(0.0));
            sendOk(drive, "set_enabled", OFF);
            Vector3dc idlerOnly = step(world, body);
            assertEquals(0.0, idlerOnly.z(), 1e-9);
            assertTrue(idlerOnly.y() > 0.0);
            sendOk(drive, "set_enabled", ON);

            drive.setSpeed(0f);
            body.linearVelocity().set(0.0, 0.0, 2.0);
            assertTrue(step(world, body).z() < 0.0);
            sendOk(drive, "set_free_spin", ON);
            assertTrue(step(world, body).z() < 0.0);
            sendOk(idler, "set_free_spin", ON);
            assertEquals(0.0, step(world, body).z(), 1e-9);

            body.logicalPose().position().add(0.0, 2.0, 0.0);
            assertEquals(0.0, step(world, body).length());
            assertEquals(false, drive.getState(TrackMountBlockEntity.CURRENT_GROUNDED));
        }
    }
}
