// Stand-in for Synaxis's PhysicsSubstepPhase: the stages of a physics substep, in the order they run.
package com.brabefen.synaxis.foundation.physics.event;

public enum PhysicsSubstepPhase {
    /** After controllers and plant ports have written their actuators for the substep. */
    AFTER_CONTROLS
}
