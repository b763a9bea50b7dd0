/*
 * Computes card shadow padding from radius and shadow size; the vertical side always gets 1.5
 * times the shadow.
 */
package card;

/**
 * The padding a card reserves for its shadow. Preventing corner overlap adds the part of the
 * corner that the rounded content would leave uncovered.
 */
public final class ShadowMath {
    static final double COS_45 = Math.cos(Math.toRadians(45));

    private ShadowMath() {
    }

    public static float horizontalPadding(float radius, float shadowSize, boolean preventCornerOverlap) {
        // Radius 8 and shadow 4 with prevention give 4 + (1 − 0.7071) × 8 ≈ 6.34; without
        // prevention the result is 4.
        return preventCornerOverlap ? (float) (shadowSize + (1 - COS_45) * radius) : shadowSize;
    }

    public static float verticalPadding(float radius, float shadowSize, boolean preventCornerOverlap) {
        return preventCornerOverlap ? (float) (shadowSize * 1.5f + (1 - COS_45) * radius) : shadowSize * 1.5f;
    }
}
