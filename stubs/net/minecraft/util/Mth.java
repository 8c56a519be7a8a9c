// Stand-in for Minecraft's Mth: small math helpers.
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    public static double clamp(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    public static float clamp(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    /** start + delta * (end - start). */
    public static float lerp(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    public static double lerp(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    /** start + delta * the shortest turn from start to end, in degrees. */
    public static float rotLerp(float delta, float start, float end) {
        return start + delta * (float) wrapDegrees(end - start);
    }

    /** The same angle in [-180, 180). */
    public static double wrapDegrees(double degrees) {
        double wrapped = degrees % 360.0;
        if (wrapped >= 180.0) {
            wrapped -= 360.0;
        }
        if (wrapped < -180.0) {
            wrapped += 360.0;
        }
        return wrapped;
    }

    public static int floor(double value) {
        return (int) Math.floor(value);
    }

    /** -1, 0 or 1. */
    public static int sign(double value) {
        return value == 0.0 ? 0 : value > 0.0 ? 1 : -1;
    }

    /** value - floor(value). */
    public static double frac(double value) {
        return value - Math.floor(value);
    }
}
