/*
 * Checks that the server config's contactSampling section sets how many rays the wheel and track
 * contact samplers cast in one sample, and that a count the config refuses ends up as four for
 * both. useServerConfig writes a small TOML file into a temporary game directory and reloads
 * configs from it. wheelRays and trackRays each run one sample against a fixed body view, through
 * a raycast batch that counts calls and never hits, and return that count. After each test the
 * loader is pointed at a subdirectory that was never written.
 */
package com.brabefen.gearwork;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brabefen.gearwork.track.model.TrackProfiles;
import com.brabefen.gearwork.track.physics.TrackContactSampler;
import com.brabefen.gearwork.track.physics.TrackPatchSeed;
import com.brabefen.gearwork.wheel.model.WheelIntent;
import com.brabefen.gearwork.wheel.model.WheelNodeState;
import com.brabefen.gearwork.wheel.model.WheelProfiles;
import com.brabefen.gearwork.wheel.physics.WheelContactSampler;
import com.brabefen.gearwork.wheel.raycast.WorldRaycastBatch;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.level.Level;
import net.neoforged.fml.ModLoader;

import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TracksConfigTest {
    private static final ModLoader MODS = TestWorld.MODS;
    /**
     * One body view shared by both samplers; the counting batch never hits, so the ray count does
     * not depend on where this body sits.
     */
    private static final PhysicsBodyView BODY = new PhysicsBodyView(new BodyId(Level.OVERWORLD, UUID.randomUUID()), 200.0,
            new Vector3d(0, 3, 0), new Vector3d(), new Vector3d(), new Quaterniond(), new Matrix3d(), 1.0, new Vector3d());

    @TempDir
    Path gameDirectory;

    @AfterEach
    void restoreDefaults() {
        // Loads configs from a path with no config directory in it, so no file written by a test
        // stays in effect for the next one.
        ModLoader.loadConfigs(gameDirectory.resolve("none"));
    }

    @Test
    void serverConfigSetsTheRayCountsAndARefusedCountFallsBackToFour() throws IOException {
        // Both 2 and 1 are accepted, so each sampler casts exactly that many rays.
        useServerConfig(2, 1);
        assertEquals(2, wheelRays());
        assertEquals(1, trackRays());

        // 3 is refused for both settings, and each sampler falls back to casting 4 rays.
        useServerConfig(3, 3);
        assertEquals(4, wheelRays());
        assertEquals(4, trackRays());
    }

    private void useServerConfig(int wheelRayCount, int trackPatchRayCount) throws IOException {
        // The config directory may already exist from an earlier call; createDirectories leaves it
        // in place, and writeString replaces the file each time.
        Files.createDirectories(gameDirectory.resolve("config"));
        Files.writeString(gameDirectory.resolve("config").resolve("gearwork-server.toml"),
                "[contactSampling]\nwheelRayCount = " + wheelRayCount + "\ntrackPatchRayCount = " + trackPatchRayCount + "\n");
        ModLoader.loadConfigs(gameDirectory);
    }

    private static int wheelRays() {
        AtomicInteger rays = new AtomicInteger();
        // A standard-profile wheel state with zero intent, used only so the sampler has something
        // to cast from.
        WheelNodeState state = new WheelNodeState(WheelProfiles.STANDARD_WHEEL, new Vector3d(), null, null, null,
                0.0, 30.0, WheelIntent.ZERO, false, true);
        new WheelContactSampler().sample(BODY, state, WheelIntent.ZERO, counting(rays));
        return rays.get();
    }

    private static int trackRays() {
        AtomicInteger rays = new AtomicInteger();
        new TrackContactSampler().sample(BODY, new TrackPatchSeed(TrackProfiles.SUSPENSION_TRACK, new Vector3d(), null, null, null,
                0.5, 0.0), counting(rays));
        return rays.get();
    }

    private static WorldRaycastBatch counting(AtomicInteger rays) {
        // Every call counts one ray and reports a miss, so the total equals the number of rays the
        // sampler asked for.
        return (from, to) -> {
            rays.incrementAndGet();
            return Optional.empty();
        };
    }
}
