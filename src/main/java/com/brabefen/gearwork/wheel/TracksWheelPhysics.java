/*
 * Hooks the wheel and track physics into the Synaxis physics engine. It registers the wheel and
 * track body attachment types, their Sable bindings and the Sable world raycast backend. It then
 * adds the wheel and track substep solvers as handlers in the AFTER_CONTROLS phase.
 */
package com.brabefen.gearwork.wheel;

import com.brabefen.gearwork.Tracks;
import com.brabefen.gearwork.compat.sable.SableWorldRaycastBackend;
import com.brabefen.gearwork.compat.synaxis.SynaxisSableTrackAttachments;
import com.brabefen.gearwork.compat.synaxis.SynaxisSableWheelAttachments;
import com.brabefen.gearwork.track.attachment.TrackAttachments;
import com.brabefen.gearwork.track.physics.TrackPhysicsSubstepSolver;
import com.brabefen.gearwork.wheel.attachment.WheelAttachments;
import com.brabefen.gearwork.wheel.physics.WheelPhysicsSubstepSolver;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.synaxis.foundation.physics.attachment.BodyAttachmentRegistry;
import com.brabefen.synaxis.foundation.physics.event.PhysicsSubstepPhase;

/**
 * Registers the wheel and track body attachments, their Sable bindings, the world raycast backend
 * and the wheel/track substep solvers.
 *
 * <p>{@link #register()} has side effects and only runs its registrations once.</p>
 */
public final class TracksWheelPhysics {
    private static boolean registered = false;

    private TracksWheelPhysics() {
    }

    /**
     * The method is synchronized so that concurrent first calls cannot both see the flag as false
     * and register everything twice.
     */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        // The flag is set before any registration runs, so if one of the calls below throws, later
        // calls return early and do not retry.
        registered = true;

        BodyAttachmentRegistry.register(WheelAttachments.WHEEL_BODY);
        BodyAttachmentRegistry.register(TrackAttachments.TRACK_BODY);
        SynaxisSableWheelAttachments.register();
        SynaxisSableTrackAttachments.register();
        SableWorldRaycastBackend.register();

        // Both solvers share a phase, so the priority values 100 and 120 are what order the wheel
        // handler relative to the track handler.
        SynaxisPhysics.substepEvents().register(
                Tracks.id("wheel_solver"),
                PhysicsSubstepPhase.AFTER_CONTROLS,
                100,
                WheelPhysicsSubstepSolver::onSubstep
        );
        SynaxisPhysics.substepEvents().register(
                Tracks.id("track_solver"),
                PhysicsSubstepPhase.AFTER_CONTROLS,
                120,
                TrackPhysicsSubstepSolver::onSubstep
        );
    }
}
