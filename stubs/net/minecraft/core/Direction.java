// Stand-in for Minecraft's Direction: the six faces of a block with their axes and unit steps.
package net.minecraft.core;

import org.joml.Vector3f;

public enum Direction {
    DOWN(Axis.Y, AxisDirection.NEGATIVE, 0, -1, 0),
    UP(Axis.Y, AxisDirection.POSITIVE, 0, 1, 0),
    NORTH(Axis.Z, AxisDirection.NEGATIVE, 0, 0, -1),
    SOUTH(Axis.Z, AxisDirection.POSITIVE, 0, 0, 1),
    WEST(Axis.X, AxisDirection.NEGATIVE, -1, 0, 0),
    EAST(Axis.X, AxisDirection.POSITIVE, 1, 0, 0);

    private final Axis axis;
    private final AxisDirection axisDirection;
    private final int stepX;
    private final int stepY;
    private final int stepZ;

    Direction(Axis axis, AxisDirection axisDirection, int stepX, int stepY, int stepZ) {
        this.axis = axis;
        this.axisDirection = axisDirection;
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
    }

    public Axis getAxis() {
        return axis;
    }

    public AxisDirection getAxisDirection() {
        return axisDirection;
    }

    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    public int getStepX() {
        return stepX;
    }

    public int getStepY() {
        return stepY;
    }

    public int getStepZ() {
        return stepZ;
    }

    public Vector3f step() {
        return new Vector3f(stepX, stepY, stepZ);
    }

    /** Yaw of a horizontal face: south 0, west 90, north 180, east 270; vertical faces give 0. */
    public float toYRot() {
        return switch (this) {
            case SOUTH -> 0.0F;
            case WEST -> 90.0F;
            case NORTH -> 180.0F;
            case EAST -> 270.0F;
            // Minecraft's Direction instead takes the yaw from its horizontal index, which is -1
            // for up and down, so they come out as 270 there rather than 0.
            default -> 0.0F;
        };
    }

    public enum Axis {
        X, Y, Z
    }

    public enum AxisDirection {
        POSITIVE,
        NEGATIVE
    }
}
