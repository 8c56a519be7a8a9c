/*
 * Casts suspension rays from a wheel's anchor and turns the accepted hits into a
 * WheelContactPatch. The public entry points open a raycast batch and derive steered world-space
 * suspension, drive and axle axes. They then lay out ray offsets across the footprint and keep
 * hits whose normal faces back along the ray. Adaptive-grid sampling looks for a facet through
 * three hits that lies under the wheel center with no hit in front of it. Any other mode, fewer
 * than three hits, a step-sized height span or no valid facet falls back to a compression-weighted
 * average.
 */
package com.brabefen.gearwork.wheel.physics;

import com.brabefen.gearwork.TracksConfig;
import com.brabefen.gearwork.wheel.model.WheelContactSampleMode;
import com.brabefen.gearwork.wheel.model.WheelIntent;
import com.brabefen.gearwork.wheel.model.WheelNodeState;
import com.brabefen.gearwork.wheel.raycast.WorldRaycastBatch;
import com.brabefen.gearwork.wheel.raycast.WorldRaycastService;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Builds a wheel contact patch from suspension raycasts.
 *
 * <p>Rays are cast along the suspension axis from the wheel anchor, optionally offset across the
 * wheel's footprint.  Hits whose normal faces too far away from the suspension are dropped.  In
 * adaptive-grid mode the hits are fitted to an equivalent surface: the facet through three hits
 * that contains the wheel center and has no hit on its near side.  Otherwise, or when no such facet
 * exists, the hits are averaged weighted by their compression.</p>
 */
public final class WheelContactSampler {
    /**
     * Minimum dot product between a hit normal and the reversed ray direction; 0.35 rejects
     * normals tilted more than about 69.5 degrees from facing straight back along the ray.
     */
    private static final double MIN_NORMAL_ALIGNMENT = 0.35;

    /**
     * Cap on the fitted plane's gradient magnitude, in depth per unit of footprint distance; 1.5
     * is about 56 degrees.
     */
    private static final double MAX_EQUIVALENT_SLOPE = 1.5;
    /**
     * Tolerance on barycentric weights, so a center lying exactly on a facet edge still counts as
     * inside.
     */
    private static final double HULL_EPSILON = 1.0E-5;
    /**
     * How far, in depth units, a hit may sit in front of a candidate facet before that facet is
     * rejected, so hits almost on the plane do not disqualify it.
     */
    private static final double SUPPORT_EPSILON = 0.025;

    /**
     * Ignores only the sampled body itself, so the wheel's rays do not hit the body the wheel
     * belongs to.
     */
    public WheelContactPatch sample(
        ResourceKey<Level> dimension,
        PhysicsBodyView body,
        WheelNodeState state,
        WheelIntent intent,
        WorldRaycastService raycasts
    ) {
        return sample(dimension, body, state, intent, raycasts, Set.of(body.bodyId()));
    }

    public WheelContactPatch sample(
        ResourceKey<Level> dimension,
        PhysicsBodyView body,
        WheelNodeState state,
        WheelIntent intent,
        WorldRaycastService raycasts,
        Set<BodyId> ignoredBodies
    ) {
        // The batch stays open for this one sampling pass and is closed even if sampling throws.
        try (WorldRaycastBatch batch = raycasts.beginBatch(dimension, ignoredBodies)) {
            return sample(body, state, intent, batch);
        }
    }

    /**
     * All rays for one wheel go through the caller's batch, which must stay open for the call.
     */
    public WheelContactPatch sample(PhysicsBodyView body, WheelNodeState state, WheelIntent intent, WorldRaycastBatch raycasts) {
        Vector3d anchorWorld = body.bodyToWorldPosition(state.anchorBody());
        ContactAxes axes = contactAxes(body, state, intent);
        Vector3d up = axes.suspensionWorld();
        // A hit at the very end of the ray gives zero compression. Example: radius 0.5 and rest
        // travel 0.3 give 0.8; a hit at distance 0.6 compresses by 0.2.
        double rayLength = state.profile().radius() + state.profile().restTravel();
        // Without equivalent-surface sampling the profile's mode is ignored and one center ray is
        // cast.
        WheelContactSampleMode sampleMode = state.equivalentSurfaceSampling()
            ? state.profile().contactSampleMode()
            : WheelContactSampleMode.SINGLE;
        List<Vector3d> offsets = sampleOffsets(
            state,
            sampleMode,
            TracksConfig.wheelContactRayCount(),
            axes.driveWorld(),
            axes.axleWorld()
        );

        List<WheelContactHit> hits = new ArrayList<>();
        for (Vector3d offset : offsets) {
            Vector3d from = new Vector3d(anchorWorld).add(offset);
            Vector3d to = new Vector3d(from).add(new Vector3d(up).mul(rayLength));
            // A missed ray adds nothing; if every ray misses, the empty list later yields MISS.
            raycasts.raycast(from, to).ifPresent(hit -> {
                double alignment = hit.normalWorld().dot(new Vector3d(up).negate());
                if (alignment >= MIN_NORMAL_ALIGNMENT) {
                    hits.add(new WheelContactHit(from, hit, Math.max(0.0, rayLength - hit.distance())));
                }
            });
        }

        // Only ADAPTIVE_GRID fits a facet; other multi-ray modes still average the hits.
        if (sampleMode != WheelContactSampleMode.ADAPTIVE_GRID)
            return fitWeightedPatch(hits);
        return fitEquivalentSurface(hits, anchorWorld, up, axes.driveWorld(), axes.axleWorld(), rayLength, state.profile().radius());
    }

    /**
     * Steering rotates the drive and axle axes in body space about the reversed suspension axis
     * before all three are mapped to world space.
     */
    private static ContactAxes contactAxes(PhysicsBodyView body, WheelNodeState state, WheelIntent intent) {
        Vector3d rootUp = new Vector3d(state.suspensionAxisBody()).normalize();
        Vector3d rootDriveForward = new Vector3d(state.driveAxisBody()).normalize();
        Vector3d rootAxle = new Vector3d(state.axleAxisBody()).normalize();

        // A null intent means no steer; the angle is clamped to plus or minus maxSteerDegrees, and
        // a non-finite angle becomes the lower bound.
        double steer = clamp(intent == null ? 0.0 : intent.steerDegrees(), -state.maxSteerDegrees(), state.maxSteerDegrees());
        // Angles below 1e-5 degrees skip the rotation.
        if (Math.abs(steer) > 0.00001) {
            Vector3d steerAxisLocal = new Vector3d(rootUp).negate();
            Quaterniond rotation = new Quaterniond().rotateAxis(Math.toRadians(steer), steerAxisLocal.x, steerAxisLocal.y, steerAxisLocal.z);
            rotation.transform(rootDriveForward);
            rotation.transform(rootAxle);
        }

        Vector3d suspension = body.bodyToWorldDirection(rootUp).normalize();
        Vector3d drive = body.bodyToWorldDirection(rootDriveForward).normalize();
        Vector3d axle = body.bodyToWorldDirection(rootAxle).normalize();
        return new ContactAxes(suspension, drive, axle);
    }

    /**
     * Offsets lie in the plane spanned by drive and axle: 0.8 radius fore and aft and 0.45 width
     * to each side. Example: radius 0.5 and width 0.4 give 0.4 and 0.18.
     */
    private static List<Vector3d> sampleOffsets(WheelNodeState state, WheelContactSampleMode sampleMode, int configuredRayCount, Vector3d driveWorld, Vector3d axleWorld) {
        if (sampleMode == WheelContactSampleMode.SINGLE || configuredRayCount <= 1) {
            return List.of(new Vector3d());
        }

        double forward = state.profile().radius() * 0.80;
        double side = state.profile().width() * 0.45;
        // Two rays sample only the front and back of the footprint.
        if (configuredRayCount <= 2) {
            return List.of(
                new Vector3d(driveWorld).mul(forward),
                new Vector3d(driveWorld).mul(-forward)
            );
        }

        // Three or four rays both give the four footprint corners.
        if (configuredRayCount <= 4) {
            return List.of(
                new Vector3d(driveWorld).mul(forward).fma(side, axleWorld),
                new Vector3d(driveWorld).mul(forward).fma(-side, axleWorld),
                new Vector3d(driveWorld).mul(-forward).fma(side, axleWorld),
                new Vector3d(driveWorld).mul(-forward).fma(-side, axleWorld)
            );
        }

        // Five or more give a 3x3 grid of nine rays, including the center, whatever the configured
        // count.
        return List.of(
            new Vector3d(driveWorld).mul(forward).fma(side, axleWorld),
            new Vector3d(driveWorld).mul(forward),
            new Vector3d(driveWorld).mul(forward).fma(-side, axleWorld),
            new Vector3d(axleWorld).mul(side),
            new Vector3d(),
            new Vector3d(axleWorld).mul(-side),
            new Vector3d(driveWorld).mul(-forward).fma(side, axleWorld),
            new Vector3d(driveWorld).mul(-forward),
            new Vector3d(driveWorld).mul(-forward).fma(-side, axleWorld)
        );
    }

    /**
     * Expresses each hit in wheel coordinates (forward, lateral, depth along the ray from the
     * anchor) and picks the plane the wheel rests on.
     */
    private static WheelContactPatch fitEquivalentSurface(
        List<WheelContactHit> hits,
        Vector3d anchorWorld,
        Vector3d up,
        Vector3d driveWorld,
        Vector3d axleWorld,
        double rayLength,
        double radius
    ) {
        // A plane needs three hits, so fewer hits are averaged instead.
        if (hits.size() < 3) return fitWeightedPatch(hits);

        List<SurfaceSample> samples = new ArrayList<>(hits.size());
        double minimumDepth = Double.POSITIVE_INFINITY;
        double maximumDepth = Double.NEGATIVE_INFINITY;
        for (WheelContactHit contact : hits) {
            // Depth is the hit's projection onto the ray direction, so a larger depth means
            // farther from the anchor.
            Vector3d relative = new Vector3d(contact.hit().pointWorld()).sub(anchorWorld);
            SurfaceSample sample = new SurfaceSample(
                contact,
                relative.dot(driveWorld),
                relative.dot(axleWorld),
                relative.dot(up)
            );
            samples.add(sample);
            minimumDepth = Math.min(minimumDepth, sample.depth());
            maximumDepth = Math.max(maximumDepth, sample.depth());
        }

        // A height span wider than the wheel is treated as a step rather than a slope.
        double maximumHeightSpan = Math.max(1.25, radius * 1.25);
        // The span limit is never below 1.25; a radius of 2 raises it to 2.5.
        if (maximumDepth - minimumDepth > maximumHeightSpan) return fitWeightedPatch(hits);

        SurfaceFacet bestFacet = null;
        // Each triple is tried once; nine hits give 84 candidates.
        for (int first = 0; first < samples.size() - 2; first++) {
            for (int second = first + 1; second < samples.size() - 1; second++) {
                for (int third = second + 1; third < samples.size(); third++) {
                    SurfaceFacet candidate = SurfaceFacet.through(samples.get(first), samples.get(second), samples.get(third));
                    // A facet is kept only if its triangle is not degenerate, encloses the center
                    // and has every hit on or beyond the plane, within SUPPORT_EPSILON.
                    if (candidate == null || !candidate.containsCenter() || !candidate.supports(samples)) continue;
                    // Among valid facets the deepest at the center wins; depths within 1e-5 count
                    // as equal, and the flatter facet is then preferred.
                    if (bestFacet == null
                        || candidate.depthAtCenter() > bestFacet.depthAtCenter() + 0.00001
                        || (Math.abs(candidate.depthAtCenter() - bestFacet.depthAtCenter()) <= 0.00001
                            && candidate.slopeSquared() < bestFacet.slopeSquared())) {
                        bestFacet = candidate;
                    }
                }
            }
        }
        // If the center lies outside every valid triangle, averaging is used instead.
        if (bestFacet == null) return fitWeightedPatch(hits);

        // Weights can be slightly negative under HULL_EPSILON, so the depth is kept inside the
        // observed hit range.
        double depth = clamp(bestFacet.depthAtCenter(), minimumDepth, maximumDepth);
        double slopeForward = bestFacet.slopeForward();
        double slopeLateral = bestFacet.slopeLateral();
        double slope = Math.hypot(slopeForward, slopeLateral);
        // Both slopes are scaled together, keeping their direction. Example: slopes (3, 0) have
        // magnitude 3, so the scale is 0.5 and the result is (1.5, 0).
        if (slope > MAX_EQUIVALENT_SLOPE) {
            double scale = MAX_EQUIVALENT_SLOPE / slope;
            slopeForward *= scale;
            slopeLateral *= scale;
        }

        // The tangents follow the plane along drive and axle, and their cross product is the plane
        // normal.
        Vector3d tangentForward = new Vector3d(driveWorld).fma(slopeForward, up);
        Vector3d tangentLateral = new Vector3d(axleWorld).fma(slopeLateral, up);
        Vector3d normal = tangentForward.cross(tangentLateral, new Vector3d());
        Vector3d supportDirection = new Vector3d(up).negate();
        // A degenerate cross product falls back to the reversed ray direction; otherwise the
        // normal is flipped to face against the ray.
        if (!normal.isFinite() || normal.lengthSquared() < 0.00001) {
            normal.set(supportDirection);
        } else {
            normal.normalize();
            if (normal.dot(supportDirection) < 0.0) normal.negate();
        }

        // Clamped barycentric weights blend the three facet hits' surface velocity and friction.
        // Example: weights 0.5, 0.3, 0.2 with friction 1.0, 0.8, 0.6 give 0.86.
        double firstWeight = Math.max(0.0, bestFacet.firstWeight());
        double secondWeight = Math.max(0.0, bestFacet.secondWeight());
        double thirdWeight = Math.max(0.0, bestFacet.thirdWeight());
        double weightSum = firstWeight + secondWeight + thirdWeight;
        // Weights that sum to nearly zero after clamping would divide by almost nothing, so the
        // hits are averaged instead.
        if (weightSum <= 0.00001) return fitWeightedPatch(hits);
        firstWeight /= weightSum;
        secondWeight /= weightSum;
        thirdWeight /= weightSum;

        Vector3d surfaceVelocity = new Vector3d()
            .fma(firstWeight, bestFacet.first().contact().hit().surfaceVelocityWorld())
            .fma(secondWeight, bestFacet.second().contact().hit().surfaceVelocityWorld())
            .fma(thirdWeight, bestFacet.third().contact().hit().surfaceVelocityWorld());
        double friction = firstWeight * bestFacet.first().contact().hit().frictionHint()
            + secondWeight * bestFacet.second().contact().hit().frictionHint()
            + thirdWeight * bestFacet.third().contact().hit().frictionHint();

        // The contact point is where the plane crosses the center ray line, not a hit point, and
        // compression is how far it lies short of the full ray. Example: ray length 0.8 and depth
        // 0.6 give 0.2.
        Vector3d point = new Vector3d(anchorWorld).fma(depth, up);
        double compression = Math.max(0.0, rayLength - depth);
        return new WheelContactPatch(true, point, normal, surfaceVelocity, compression, friction, hits);
    }

    /**
     * Averages every hit weighted by its compression, so deeper hits dominate point, normal,
     * velocity, compression and friction.
     */
    private static WheelContactPatch fitWeightedPatch(List<WheelContactHit> hits) {
        if (hits.isEmpty()) return WheelContactPatch.MISS;
        Vector3d point = new Vector3d();
        Vector3d normal = new Vector3d();
        Vector3d surfaceVelocity = new Vector3d();
        double compression = 0.0;
        double friction = 0.0;
        double weightSum = 0.0;
        for (WheelContactHit contact : hits) {
            // The 0.001 floor keeps zero-compression hits in the average and weightSum positive.
            // Example: compressions 0.2 and 0 give weights 0.2 and 0.001, and an averaged
            // compression of about 0.199.
            double weight = Math.max(0.001, contact.compression());
            point.fma(weight, contact.hit().pointWorld());
            normal.fma(weight, contact.hit().normalWorld());
            surfaceVelocity.fma(weight, contact.hit().surfaceVelocityWorld());
            compression += contact.compression() * weight;
            friction += contact.hit().frictionHint() * weight;
            weightSum += weight;
        }
        point.div(weightSum);
        surfaceVelocity.div(weightSum);
        compression /= weightSum;
        friction /= weightSum;
        // Opposite normals can cancel out, and the first hit's normal is then used.
        if (normal.lengthSquared() < 1.0E-9) {
            normal.set(hits.get(0).hit().normalWorld());
        } else {
            normal.normalize();
        }
        return new WheelContactPatch(true, point, normal, surfaceVelocity, compression, friction, hits);
    }


    /**
     * Non-finite input returns the minimum rather than passing NaN on.
     */
    private static double clamp(double value, double minimum, double maximum) {
        if (!Double.isFinite(value)) return minimum;
        return Math.max(minimum, Math.min(maximum, value));
    }

    private record ContactAxes(Vector3d suspensionWorld, Vector3d driveWorld, Vector3d axleWorld) {
    }

    /**
     * A hit relative to the anchor: forward along drive, lateral along axle, depth along the ray.
     */
    private record SurfaceSample(WheelContactHit contact, double forward, double lateral, double depth) {
    }

    /**
     * Plane depth = slopeForward*forward + slopeLateral*lateral + depthAtCenter through three
     * samples, together with the wheel center's barycentric weights (center at forward 0, lateral
     * 0) in their triangle.
     */
    private record SurfaceFacet(
        SurfaceSample first,
        SurfaceSample second,
        SurfaceSample third,
        double slopeForward,
        double slopeLateral,
        double depthAtCenter,
        double firstWeight,
        double secondWeight,
        double thirdWeight
    ) {
        static SurfaceFacet through(SurfaceSample first, SurfaceSample second, SurfaceSample third) {
            // Twice the triangle's signed area in the forward-lateral plane; near zero means the
            // points are nearly collinear and define no plane.
            double determinant = first.forward() * (second.lateral() - third.lateral())
                + second.forward() * (third.lateral() - first.lateral())
                + third.forward() * (first.lateral() - second.lateral());
            if (!Double.isFinite(determinant) || Math.abs(determinant) < 0.00001) return null;
            // The plane's two slopes come from Cramer's rule.
            double slopeForward = (first.depth() * (second.lateral() - third.lateral())
                + second.depth() * (third.lateral() - first.lateral())
                + third.depth() * (first.lateral() - second.lateral())) / determinant;
            double slopeLateral = (first.depth() * (third.forward() - second.forward())
                + second.depth() * (first.forward() - third.forward())
                + third.depth() * (second.forward() - first.forward())) / determinant;
            // Barycentric weights of the origin: each is a sub-triangle's signed area over the
            // full one, and the three sum to one.
            double firstWeight = (second.forward() * third.lateral() - third.forward() * second.lateral()) / determinant;
            double secondWeight = (third.forward() * first.lateral() - first.forward() * third.lateral()) / determinant;
            double thirdWeight = 1.0 - firstWeight - secondWeight;
            // Example: depths 1, 2, 3 with weights 0.5, 0.3, 0.2 give a center depth of 1.7.
            double depthAtCenter = firstWeight * first.depth() + secondWeight * second.depth() + thirdWeight * third.depth();
            if (!Double.isFinite(slopeForward) || !Double.isFinite(slopeLateral) || !Double.isFinite(depthAtCenter)) return null;
            return new SurfaceFacet(
                first,
                second,
                third,
                slopeForward,
                slopeLateral,
                depthAtCenter,
                firstWeight,
                secondWeight,
                thirdWeight
            );
        }

        /**
         * True when the center lies inside the triangle or on its edge.
         */
        boolean containsCenter() {
            return firstWeight >= -HULL_EPSILON && secondWeight >= -HULL_EPSILON && thirdWeight >= -HULL_EPSILON;
        }

        /**
         * Fails if any sample lies more than SUPPORT_EPSILON nearer the anchor than the plane.
         */
        boolean supports(List<SurfaceSample> samples) {
            for (SurfaceSample sample : samples) {
                double surfaceDepth = slopeForward * sample.forward()
                    + slopeLateral * sample.lateral()
                    + depthAtCenter;
                if (surfaceDepth > sample.depth() + SUPPORT_EPSILON) return false;
            }
            return true;
        }

        /**
         * Squared gradient magnitude, used only to break depth ties.
         */
        double slopeSquared() {
            return slopeForward * slopeForward + slopeLateral * slopeLateral;
        }
    }
}
