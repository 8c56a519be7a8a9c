// Stand-in for Synaxis's PublishedDoubleTracker: a double written from any thread, with the last value published to the state.
package com.brabefen.synaxis.foundation.state;

public final class PublishedDoubleTracker {
    private final double epsilon;
    private double current;
    private double published;

    private PublishedDoubleTracker(double initial, double epsilon) {
        this.epsilon = epsilon;
        this.current = initial;
        this.published = initial;
    }

    public static PublishedDoubleTracker epsilon(double initial, double epsilon) {
        return new PublishedDoubleTracker(initial, epsilon);
    }

    public synchronized double current() {
        return current;
    }

    public synchronized void set(double value) {
        current = value;
    }

    /** Sets the value as already published, so {@link #changed()} stays false. */
    public synchronized void seed(double value) {
        current = value;
        published = value;
    }

    /** Whether the current value differs from the published one by more than epsilon. */
    public synchronized boolean changed() {
        return Math.abs(current - published) > epsilon;
    }

    /** Publishes the current value and returns it. */
    public synchronized double poll() {
        published = current;
        return current;
    }
}
