// Stand-in for Sable's Pose3dc: a read-only pose mapping a sub-level's plot coordinates to world coordinates.
package dev.ryanhcode.sable.companion.math;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/** world = orientation · ((plot − rotationPoint) · scale) + rotationPoint + position. */
public interface Pose3dc {
    /** Plot to world, into {@code dest}. */
    Vector3d transformPosition(Vector3dc plot, Vector3d dest);

    /** World to plot, in place. */
    Vector3d transformPositionInverse(Vector3d world);

    /** Rotates a plot direction into the world, into {@code dest}. */
    Vector3d transformNormal(Vector3dc normal, Vector3d dest);
}
