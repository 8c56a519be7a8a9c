// Stand-in for Sable's ServerSubLevel: a sub-level on the server, with its plot, pose, mass and motion.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

import org.joml.Matrix3d;
import org.joml.Vector3d;

/** Sable's solver is not part of the stand-in: pose, mass and motion are plain values the host sets. */
public final class ServerSubLevel extends SubLevel {
    private final ServerLevel level;
    private final LevelPlot plot;
    private final Pose3d logicalPose = new Pose3d();
    private final Vector3d linearVelocity = new Vector3d();
    private final Vector3d angularVelocity = new Vector3d();
    private final Matrix3d inertiaTensor = new Matrix3d();
    private double mass;

    /** A sub-level whose plot starts at chunk ({@code plotChunkX}, {@code plotChunkZ}). */
    public ServerSubLevel(ServerLevel level, UUID uniqueId, int plotChunkX, int plotChunkZ, int plotSizeChunks) {
        super(uniqueId);
        this.level = level;
        this.plot = new LevelPlot(this, level, plotChunkX, plotChunkZ, plotSizeChunks);
    }

    /** The level that stores the plot's blocks. */
    public ServerLevel getLevel() {
        return level;
    }

    public LevelPlot getPlot() {
        return plot;
    }

    /** Plot to world; mutable. */
    public Pose3d logicalPose() {
        return logicalPose;
    }

    /** Of the centre of mass, world frame, blocks per second; mutable. */
    public Vector3d linearVelocity() {
        return linearVelocity;
    }

    /** World frame, radians per second; mutable. */
    public Vector3d angularVelocity() {
        return angularVelocity;
    }

    /** About the centre of mass, plot axes; mutable. */
    public Matrix3d inertiaTensor() {
        return inertiaTensor;
    }

    public double getMass() {
        return mass;
    }

    public void setMass(double mass) {
        this.mass = mass;
    }
}
