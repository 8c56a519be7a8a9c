/*
 * Finds ground contact for one track patch by casting a small grid of rays along the suspension
 * axis and condensing the hits into one TrackContactPatch. sample moves the seed into world space,
 * lays out ray offsets across the patch, keeps hits whose normal faces the support direction, and
 * passes them to fitEquivalentPlane. With three or more well-conditioned hits that fit solves a
 * weighted plane through the hit depths; otherwise fitWeightedPatch averages hit points and
 * normals. No state is kept between calls.
 */
package com.brabefen.gearwork.track.physics;

import com.brabefen.gearwork.TracksConfig;
import com.brabefen.gearwork.wheel.raycast.WorldRaycastBatch;
import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3d;

public final class TrackContactSampler {
    /**
     * Hits are dropped if their normal is more than about 69.5 degrees from the support direction
     * (cosine below 0.35), so walls and overhangs do not count as ground.
     */
    private static final double MIN_NORMAL_ALIGNMENT = 0.35;
    /**
     * Cap on the fitted plane's depth gradient per unit of run or axle distance.
     */
    private static final double MAX_EQUIVALENT_SLOPE = 1.5;
    private static final double EPSILON = 1.0E-7;

    public TrackContactPatch sample(
        PhysicsBodyView body,
        TrackPatchSeed seed,
        WorldRaycastBatch raycasts
    ) {
        if (raycasts == null) {
            return TrackContactPatch.MISS;
        }
        Vector3d centerWorld = body.bodyToWorldPosition(seed.centerBody());
        Vector3d suspensionWorld = body.bodyToWorldDirection(seed.suspensionAxisBody()).normalize();
        // Support is the direction a usable ground normal should face: opposite the suspension
        // axis.
        Vector3d supportWorld = new Vector3d(suspensionWorld).negate();
        Vector3d runWorld = body.bodyToWorldDirection(seed.runAxisBody()).normalize();
        Vector3d axleWorld = body.bodyToWorldDirection(seed.axleAxisBody()).normalize();
        // Each ray spans contactRadius plus restTravel along the suspension axis; the part of that
        // length left unused at the hit is the compression.
        double rayLength = seed.profile().contactRadius() + seed.profile().restTravel();
        // Offsets reach plus or minus runHalfLength along the run and plus or minus 45% of the
        // profile width along the axle.
        List<Vector3d> offsets = sampleOffsets(
            TracksConfig.trackPatchRayCount(),
            seed.runHalfLength(),
            seed.profile().width() * 0.45,
            runWorld,
            axleWorld
        );
        List<TrackContactHit> hits = new ArrayList<>(offsets.size());
        int sampleCount = 0;
        for (Vector3d offset : offsets) {
            Vector3d from = new Vector3d(centerWorld).add(offset);
            Vector3d to = new Vector3d(from).fma(rayLength, suspensionWorld);
            // Every cast ray is counted, hit or not, so hitRatio reflects misses.
            sampleCount++;
            raycasts.raycast(from, to).ifPresent(hit -> {
                double alignment = hit.normalWorld().dot(supportWorld);
                if (alignment < MIN_NORMAL_ALIGNMENT) {
                    return;
                }
                Vector3d relative = new Vector3d(hit.pointWorld()).sub(centerWorld);
                // Depth is the hit's distance from the patch center along the suspension axis.
                // Forward and lateral are its offsets along run and axle; together they form the
                // (x, y, z) the plane fit uses.
                double depth = relative.dot(suspensionWorld);
                // Compression is rayLength minus hit distance, floored at 0. For example, a 0.6
                // ray hitting at 0.45 gives 0.15.
                hits.add(new TrackContactHit(
                    from,
                    hit,
                    Math.max(0.0, rayLength - hit.distance()),
                    relative.dot(runWorld),
                    relative.dot(axleWorld),
                    depth
                ));
            });
        }
        return fitEquivalentPlane(seed, centerWorld, suspensionWorld, supportWorld, runWorld, axleWorld, rayLength, sampleCount, hits);
    }

    // Weighted least-squares fit of depth = slopeForward * forward + slopeLateral * lateral + depthAtCenter.
    private static TrackContactPatch fitEquivalentPlane(
        TrackPatchSeed seed,
        Vector3d centerWorld,
        Vector3d suspensionWorld,
        Vector3d supportWorld,
        Vector3d runWorld,
        Vector3d axleWorld,
        double rayLength,
        int sampleCount,
        List<TrackContactHit> hits
    ) {
        if (hits.isEmpty()) {
            return TrackContactPatch.MISS;
        }
        // One or two hits cannot fix a plane, so the averaged patch is used.
        if (hits.size() < 3) {
            return fitWeightedPatch(seed, sampleCount, hits);
        }
        double s00 = 0.0;
        double sx = 0.0;
        double sy = 0.0;
        double sxx = 0.0;
        double sxy = 0.0;
        double syy = 0.0;
        double sz = 0.0;
        double sxz = 0.0;
        double syz = 0.0;
        double minDepth = Double.POSITIVE_INFINITY;
        double maxDepth = Double.NEGATIVE_INFINITY;
        for (TrackContactHit hit : hits) {
            // The weight is the hit's compression, floored at 0.001 so hits at the very end of a
            // ray still count a little.
            double weight = Math.max(1.0E-3, hit.compression());
            double x = hit.forward();
            double y = hit.lateral();
            double z = hit.depth();
            s00 += weight;
            sx += weight * x;
            sy += weight * y;
            sxx += weight * x * x;
            sxy += weight * x * y;
            syy += weight * y * y;
            sz += weight * z;
            sxz += weight * x * z;
            syz += weight * y * z;
            minDepth = Math.min(minDepth, z);
            maxDepth = Math.max(maxDepth, z);
        }
        // Determinant of the normal-equation matrix with rows (sxx, sxy, sx), (sxy, syy, sy) and
        // (sx, sy, s00). It is zero when hits are collinear: for example, if all have lateral 0,
        // then sy, sxy and syy are 0.
        double determinant = sxx * (syy * s00 - sy * sy)
            - sxy * (sxy * s00 - sy * sx)
            + sx * (sxy * sy - syy * sx);
        if (Math.abs(determinant) < EPSILON) {
            return fitWeightedPatch(seed, sampleCount, hits);
        }
        // Cramer's rule: each unknown replaces its column of that matrix with the right-hand side
        // (sxz, syz, sz) and divides by the determinant.
        double slopeForward = (sxz * (syy * s00 - sy * sy)
            - sxy * (syz * s00 - sy * sz)
            + sx * (syz * sy - syy * sz)) / determinant;
        double slopeLateral = (sxx * (syz * s00 - sy * sz)
            - sxz * (sxy * s00 - sy * sx)
            + sx * (sxy * sz - syz * sx)) / determinant;
        double depthAtCenter = (sxx * (syy * sz - syz * sy)
            - sxy * (sxy * sz - syz * sx)
            + sxz * (sxy * sy - syy * sx)) / determinant;
        if (!Double.isFinite(slopeForward) || !Double.isFinite(slopeLateral) || !Double.isFinite(depthAtCenter)) {
            return fitWeightedPatch(seed, sampleCount, hits);
        }
        double slope = Math.hypot(slopeForward, slopeLateral);
        // Steeper fits are scaled down but keep their direction. For example, slopes (3, 0) have
        // magnitude 3, are scaled by 0.5, and become (1.5, 0).
        if (slope > MAX_EQUIVALENT_SLOPE) {
            double scale = MAX_EQUIVALENT_SLOPE / slope;
            slopeForward *= scale;
            slopeLateral *= scale;
        }
        // Keeping the center depth inside the observed hit depths prevents extrapolation. For
        // example, a fitted 0.8 with hits between 0.2 and 0.5 becomes 0.5.
        depthAtCenter = clamp(depthAtCenter, minDepth, maxDepth);
        // Each tangent steps one unit along run or axle and its slope along the suspension axis.
        // Their cross product is the plane normal, which is flipped if needed to face the support
        // direction.
        Vector3d tangentRun = new Vector3d(runWorld).fma(slopeForward, suspensionWorld);
        Vector3d tangentAxle = new Vector3d(axleWorld).fma(slopeLateral, suspensionWorld);
        Vector3d normal = tangentRun.cross(tangentAxle, new Vector3d());
        if (!normal.isFinite() || normal.lengthSquared() < EPSILON) {
            normal.set(supportWorld);
        } else {
            normal.normalize();
            if (normal.dot(supportWorld) < 0.0) {
                normal.negate();
            }
        }
        Vector3d surfaceVelocity = new Vector3d();
        double friction = 0.0;
        // Dividing each weight by s00 makes the weights sum to one, so velocity and friction are
        // weighted means using the fit's weights.
        for (TrackContactHit hit : hits) {
            double weight = Math.max(1.0E-3, hit.compression()) / s00;
            surfaceVelocity.fma(weight, hit.hit().surfaceVelocityWorld());
            friction += hit.hit().frictionHint() * weight;
        }
        // The contact point lies depthAtCenter along the suspension axis from the patch center.
        // Compression is the ray length left at that depth.
        return new TrackContactPatch(
            true,
            seed.centerBody(),
            new Vector3d(centerWorld).fma(depthAtCenter, suspensionWorld),
            normal,
            surfaceVelocity,
            Math.max(0.0, rayLength - depthAtCenter),
            friction,
            seed.runCoordinate(),
            sampleCount,
            hits
        );
    }

    /**
     * Fallback that takes compression-weighted means of the hit points, normals, velocities and
     * friction. Compression is weighted by itself, so hits of 0.1 and 0.3 average to (0.01 + 0.09)
     * / 0.4 = 0.25.
     */
    private static TrackContactPatch fitWeightedPatch(
        TrackPatchSeed seed,
        int sampleCount,
        List<TrackContactHit> hits
    ) {
        if (hits.isEmpty()) {
            return TrackContactPatch.MISS;
        }
        Vector3d point = new Vector3d();
        Vector3d normal = new Vector3d();
        Vector3d surfaceVelocity = new Vector3d();
        double compression = 0.0;
        double friction = 0.0;
        double weightSum = 0.0;
        for (TrackContactHit hit : hits) {
            double weight = Math.max(1.0E-3, hit.compression());
            point.fma(weight, hit.hit().pointWorld());
            normal.fma(weight, hit.hit().normalWorld());
            surfaceVelocity.fma(weight, hit.hit().surfaceVelocityWorld());
            compression += hit.compression() * weight;
            friction += hit.hit().frictionHint() * weight;
            weightSum += weight;
        }
        point.div(weightSum);
        surfaceVelocity.div(weightSum);
        compression /= weightSum;
        friction /= weightSum;
        // Opposing normals can cancel out; in that case the first hit's normal is used unchanged.
        if (normal.lengthSquared() < EPSILON) {
            normal.set(hits.getFirst().hit().normalWorld());
        } else {
            normal.normalize();
        }
        return new TrackContactPatch(
            true,
            seed.centerBody(),
            point,
            normal,
            surfaceVelocity,
            compression,
            friction,
            seed.runCoordinate(),
            sampleCount,
            hits
        );
    }

    /**
     * Picks a fixed pattern from the configured count. One or fewer gives the center only, two
     * gives front and back, three or four give the four corners, and five or more give a 3x3 grid,
     * so at most nine rays are cast.
     */
    private static List<Vector3d> sampleOffsets(
        int configuredRayCount,
        double forward,
        double side,
        Vector3d runWorld,
        Vector3d axleWorld
    ) {
        if (configuredRayCount <= 1) {
            return List.of(new Vector3d());
        }
        if (configuredRayCount <= 2) {
            return List.of(new Vector3d(runWorld).mul(forward), new Vector3d(runWorld).mul(-forward));
        }
        if (configuredRayCount <= 4) {
            return List.of(
                new Vector3d(runWorld).mul(forward).fma(side, axleWorld),
                new Vector3d(runWorld).mul(forward).fma(-side, axleWorld),
                new Vector3d(runWorld).mul(-forward).fma(side, axleWorld),
                new Vector3d(runWorld).mul(-forward).fma(-side, axleWorld)
            );
        }
        return List.of(
            new Vector3d(runWorld).mul(forward).fma(side, axleWorld),
            new Vector3d(runWorld).mul(forward),
            new Vector3d(runWorld).mul(forward).fma(-side, axleWorld),
            new Vector3d(axleWorld).mul(side),
            new Vector3d(),
            new Vector3d(axleWorld).mul(-side),
            new Vector3d(runWorld).mul(-forward).fma(side, axleWorld),
            new Vector3d(runWorld).mul(-forward),
            new Vector3d(runWorld).mul(-forward).fma(-side, axleWorld)
        );
    }

    private static double clamp(double value, double min, double max) {
        // A non-finite value yields the lower bound instead of propagating.
        if (!Double.isFinite(value)) {
            return min;
        }
        return Math.max(min, Math.min(max, value));
    }
}
