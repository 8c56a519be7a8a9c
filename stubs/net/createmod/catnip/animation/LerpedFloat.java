// Stand-in for Catnip's LerpedFloat: a value that chases a target one tick at a time and interpolates between ticks.
package net.createmod.catnip.animation;

import net.minecraft.util.Mth;

public class LerpedFloat {
    private final boolean angular;
    private double value;
    private double previousValue;
    private double chaseTarget;
    private double chaseSpeed;
    private Chaser chaser = Chaser.EXP;

    private LerpedFloat(boolean angular) {
        this.angular = angular;
    }

    public static LerpedFloat linear() {
        return new LerpedFloat(false);
    }

    /** Angles in degrees: chasing takes the short way round. */
    public static LerpedFloat angular() {
        return new LerpedFloat(true);
    }

    public LerpedFloat chase(double target, double speed, Chaser chaser) {
        this.chaseTarget = target;
        this.chaseSpeed = speed;
        this.chaser = chaser;
        return this;
    }

    public void tickChaser() {
        previousValue = value;
        double target = angular ? value + Mth.wrapDegrees(chaseTarget - value) : chaseTarget;
        value = chaser.chase(value, chaseSpeed, target);
    }

    public float getValue(float partialTicks) {
        return (float) Mth.lerp(partialTicks, previousValue, value);
    }

    @FunctionalInterface
    public interface Chaser {
        /** Closes the given fraction of the remaining distance each tick. */
        Chaser EXP = (current, speed, target) -> current + (target - current) * speed;

        double chase(double current, double speed, double target);
    }
}
