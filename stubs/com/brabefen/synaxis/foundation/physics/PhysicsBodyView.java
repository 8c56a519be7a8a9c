// Stand-in for Synaxis's PhysicsBodyView: a snapshot of one physics body's mass, pose and motion.
package com.brabefen.synaxis.foundation.physics;

import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Frames: model coordinates are where the body's blocks live in the level; the body frame has its
 * origin at the centre of mass with the model's axes; world = positionWorld + orientation * (scale * body).
 */
public final class PhysicsBodyView {
    public static final PhysicsBodyView EMPTY = new PhysicsBodyView(null, 0.0, new Vector3d(), new Vector3d(),
            new Vector3d(), new Quaterniond(), new Matrix3d().zero(), 1.0, new Vector3d());

    private final BodyId bodyId;
    private final double mass;
    private final Vector3d positionWorld;
    private final Vector3d velocity;
    private final Vector3d omega;
    private final Quaterniond orientation;
    private final Matrix3d inertiaTensor;
    private final double scale;
    private final Vector3d centerOfMassModel;

    /**
     * @param velocity          linear velocity of the centre of mass, world frame, blocks per second
     * @param omega             angular velocity, world frame, radians per second
     * @param inertiaTensor     inertia about the centre of mass, body frame
     * @param centerOfMassModel the centre of mass in model coordinates
     */
    public PhysicsBodyView(BodyId bodyId, double mass, Vector3dc positionWorld, Vector3dc velocity, Vector3dc omega,
                           Quaterniondc orientation, Matrix3dc inertiaTensor, double scale, Vector3dc centerOfMassModel) {
        this.bodyId = bodyId;
        this.mass = mass;
        this.positionWorld = new Vector3d(positionWorld);
        this.velocity = new Vector3d(velocity);
        this.omega = new Vector3d(omega);
        this.orientation = new Quaterniond(orientation);
        this.inertiaTensor = new Matrix3d(inertiaTensor);
        this.scale = scale;
        this.centerOfMassModel = new Vector3d(centerOfMassModel);
    }

    public boolean isEmpty() {
        return bodyId == null;
    }

    public BodyId bodyId() {
        return bodyId;
    }

    public double mass() {
        return mass;
    }

    public Vector3dc positionWorld() {
        return positionWorld;
    }

    public Vector3dc velocity() {
        return velocity;
    }

    public Vector3dc omega() {
        return omega;
    }

    public Quaterniondc orientation() {
        return orientation;
    }

    public Matrix3dc inertiaTensor() {
        return inertiaTensor;
    }

    public double scale() {
        return scale;
    }

    public Vector3d bodyToWorldPosition(Vector3dc pointBody) {
        return orientation.transform(new Vector3d(pointBody).mul(scale)).add(positionWorld);
    }

    public Vector3d bodyToWorldDirection(Vector3dc directionBody) {
        return orientation.transform(new Vector3d(directionBody));
    }

    public Vector3d worldToBodyPosition(Vector3dc pointWorld) {
        return orientation.transformInverse(new Vector3d(pointWorld).sub(positionWorld)).div(scale);
    }

    public Vector3d modelToBodyPosition(Vector3dc pointModel) {
        return new Vector3d(pointModel).sub(centerOfMassModel);
    }
}
