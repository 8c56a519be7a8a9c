package com.brabefen.gearwork.wheel.model;

/**
 * What the controls ask of a wheel for the current substep: steering in degrees (positive turns
 * the drive and axle axes about the up axis) and brake from 0 to 1.
 */
public record WheelIntent(double steerDegrees, double brake) {
    /**
     * Straight ahead with no brake.
     */
    public static final WheelIntent ZERO = new WheelIntent(0.0, 0.0);
}
