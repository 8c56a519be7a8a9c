/*
 * Contact sampling modes a WheelProfile can choose; WheelProfile falls back to ADAPTIVE_GRID when
 * given null.
 */
package com.brabefen.gearwork.wheel.model;

public enum WheelContactSampleMode {
    SINGLE,
    PATCH_5,
    ADAPTIVE_GRID
}
