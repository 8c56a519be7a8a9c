/*
 * Track roles; only DRIVE keeps drive gain and produces a target surface speed.
 */
package com.brabefen.gearwork.track.model;

public enum TrackRole {
    SUSPENSION,
    DRIVE
}
