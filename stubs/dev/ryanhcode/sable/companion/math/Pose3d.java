// Stand-in for Sable's Pose3d: a mutable pose of a sub-level (position, orientation, rotation point, scale).
package dev.ryanhcode.sable.companion.math;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** The accessors return the pose's own mutable parts. */
public final class Pose3d implements Pose3dc {
    private final Vector3d position = new Vector3d();
    private final Quaterniond orientation = new Quaterniond();
    private final Vector3d rotationPoint = new Vector3d();
    private double scale = 1.0;

    public Vector3d position() {
        return position;
    }

    public Quaterniond orientation() {
        return orientation;
    }

    /** In plot coordinates. */
    public Vector3d rotationPoint() {
        return rotationPoint;
    }

    public double scale() {
        return scale;
    }

    @Override
    public Vector3d transformPosition(Vector3dc plot, Vector3d dest) {
        return orientation.transform(dest.set(plot).sub(rotationPoint).mul(scale)).add(rotationPoint).add(position);
    }

    @Override
    public Vector3d transformPositionInverse(Vector3d world) {
        return orientation.transformInverse(world.sub(position).sub(rotationPoint)).div(scale).add(rotationPoint);
    }

    @Override
    public Vector3d transformNormal(Vector3dc normal, Vector3d dest) {
        return orientation.transform(normal, dest);
    }
}
