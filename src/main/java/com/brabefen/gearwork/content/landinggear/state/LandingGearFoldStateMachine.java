/*
 * Moves a fold progress value between 0 (deployed) and 1 (retracted) by a fixed step per tick, and
 * exposes one of four states from it. Requests go into a queue and take effect only at the start
 * of the next tick. setTargetRetracted and toggleTarget change the target at once, but a pending
 * queued request still overrides them on that tick. The previous tick's progress is kept so
 * getFoldProgress can report values that fall between ticks. The target, direction sign and any
 * pending request are saved to a tag.
 */
package com.brabefen.gearwork.content.landinggear.state;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;

public class LandingGearFoldStateMachine {

    public enum State {
        DEPLOYED,
        DEPLOYING,
        RETRACTING,
        RETRACTED
    }

    /**
     * Progress change per tick; with 0.25, a retract goes 0.25, 0.5, 0.75, 1.0 over four ticks.
     */
    private final float foldSpeed;
    private float foldProgress;
    private float previousFoldProgress;
    private boolean targetRetracted;
    private int foldDirectionSign;
    /**
     * Null means no pending request; otherwise the target to apply at the next tick.
     */
    private Boolean queuedTargetRetracted;
    private int queuedFoldDirectionSign;
    private State state;

    public LandingGearFoldStateMachine(float foldSpeed, boolean initiallyRetracted, int initialFoldDirectionSign) {
        this.foldSpeed = foldSpeed;
        this.targetRetracted = initiallyRetracted;
        this.foldDirectionSign = normalizeDirectionSign(initialFoldDirectionSign);
        this.queuedTargetRetracted = null;
        this.queuedFoldDirectionSign = this.foldDirectionSign;
        this.foldProgress = initiallyRetracted ? 1.0f : 0.0f;
        this.previousFoldProgress = this.foldProgress;
        this.state = initiallyRetracted ? State.RETRACTED : State.DEPLOYED;
    }

    /**
     * Reports a change if the pending or current target was deploy, or if the queued sign differs.
     * For example, re-requesting a retract with sign -1 after +1 still returns true.
     */
    public boolean requestRetract(int directionSign) {
        int normalizedSign = normalizeDirectionSign(directionSign);
        boolean changed = !getRequestedRetracted() || queuedFoldDirectionSign != normalizedSign;
        queuedTargetRetracted = Boolean.TRUE;
        queuedFoldDirectionSign = normalizedSign;
        return changed;
    }

    /**
     * Leaves queuedFoldDirectionSign as it is, because a deploy does not use a direction.
     */
    public boolean requestDeploy() {
        boolean changed = getRequestedRetracted();
        queuedTargetRetracted = Boolean.FALSE;
        return changed;
    }

    public boolean requestToggle(int directionSign) {
        // Goes by the pending target when there is one, so two toggles within a tick cancel out.
        if (getRequestedRetracted()) {
            return requestDeploy();
        }
        return requestRetract(directionSign);
    }

    /**
     * The state is derived again here, so getState is correct before the next tick.
     */
    public boolean setTargetRetracted(boolean targetRetracted) {
        boolean changed = this.targetRetracted != targetRetracted;
        this.targetRetracted = targetRetracted;
        this.state = deriveState();
        return changed;
    }

    public boolean toggleTarget() {
        return setTargetRetracted(!targetRetracted);
    }

    public void tick() {
        // The queue must be applied before previousFoldProgress is saved and the step is taken, so
        // a request made during a tick moves the gear on the next tick.
        applyQueuedControlIfNeeded();
        previousFoldProgress = foldProgress;
        float targetProgress = targetRetracted ? 1.0f : 0.0f;
        if (foldProgress < targetProgress) {
            // Math.min stops the step at the target, so a small speed or a remainder never
            // overshoots 1.
            foldProgress = Math.min(targetProgress, foldProgress + foldSpeed);
        } else if (foldProgress > targetProgress) {
            foldProgress = Math.max(targetProgress, foldProgress - foldSpeed);
        }
        state = deriveState();
    }

    public boolean isTargetRetracted() {
        return targetRetracted;
    }

    public int getFoldDirectionSign() {
        return foldDirectionSign;
    }

    public State getState() {
        return state;
    }

    /**
     * Mixes previousFoldProgress from the start of the last tick with the current foldProgress by
     * partialTicks through m_14179_.
     */
    public float getFoldProgress(float partialTicks) {
        return Mth.m_14179_(partialTicks, previousFoldProgress, foldProgress);
    }

    public void writeToTag(CompoundTag tag) {
        tag.m_128350_("FoldProgress", foldProgress);
        tag.m_128379_("FoldTargetRetracted", targetRetracted);
        tag.m_128405_("FoldDirectionSign", foldDirectionSign);
        // The queue keys are written only when a request is pending, and their absence is read
        // back as no request.
        if (queuedTargetRetracted != null) {
            tag.m_128379_("FoldQueuedTargetRetracted", queuedTargetRetracted);
            tag.m_128405_("FoldQueuedDirectionSign", queuedFoldDirectionSign);
        }
    }

    public void readFromTag(CompoundTag tag, boolean fallbackTargetRetracted, int fallbackFoldDirectionSign) {
        // The stored progress goes through m_14036_ with bounds 0 and 1, and the previous value is
        // set equal to it so reading a tag causes no jump between ticks.
        this.foldProgress = Mth.m_14036_(tag.m_128457_("FoldProgress"), 0.0f, 1.0f);
        this.previousFoldProgress = this.foldProgress;
        this.targetRetracted = tag.m_128441_("FoldTargetRetracted")
                ? tag.m_128471_("FoldTargetRetracted")
                : fallbackTargetRetracted;
        this.foldDirectionSign = normalizeDirectionSign(tag.m_128441_("FoldDirectionSign")
                ? tag.m_128451_("FoldDirectionSign")
                : fallbackFoldDirectionSign);
        this.queuedTargetRetracted = tag.m_128441_("FoldQueuedTargetRetracted")
                ? tag.m_128471_("FoldQueuedTargetRetracted")
                : null;
        this.queuedFoldDirectionSign = normalizeDirectionSign(tag.m_128441_("FoldQueuedDirectionSign")
                ? tag.m_128451_("FoldQueuedDirectionSign")
                : foldDirectionSign);
        this.state = deriveState();
    }

    private State deriveState() {
        float targetProgress = targetRetracted ? 1.0f : 0.0f;
        // The 1.0e-4 tolerance lets a progress just short of its target count as settled.
        if (Math.abs(foldProgress - targetProgress) < 1.0e-4f) {
            return targetRetracted ? State.RETRACTED : State.DEPLOYED;
        }
        return targetRetracted ? State.RETRACTING : State.DEPLOYING;
    }

    private static int normalizeDirectionSign(int sign) {
        // Zero and every positive value become 1, and every negative value becomes -1.
        return sign < 0 ? -1 : 1;
    }

    private boolean getRequestedRetracted() {
        return queuedTargetRetracted != null ? queuedTargetRetracted : targetRetracted;
    }

    private void applyQueuedControlIfNeeded() {
        if (queuedTargetRetracted == null) {
            return;
        }
        this.targetRetracted = queuedTargetRetracted;
        // The fold direction is only taken on a retract, so a deploy keeps the sign of the last
        // retract.
        if (this.targetRetracted) {
            this.foldDirectionSign = normalizeDirectionSign(queuedFoldDirectionSign);
        }
        queuedTargetRetracted = null;
    }
}
