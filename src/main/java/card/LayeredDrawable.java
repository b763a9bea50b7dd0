/*
 * Abstract drawable that keeps the card's radius, shadow size and two padding flags for
 * subclasses, which turn them into shadow and card bounds.
 */
package card;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A card's shadowed background: corner radius, shadow size and the padding choices its bounds
 * are built from.
 */
public abstract class LayeredDrawable extends Drawable {
    public float radius;
    public float shadowSize;
    public boolean compatPadding;
    public boolean preventCorners;

    /**
     * Rebuilds the shadow and card bounds; null means the current bounds.
     */
    public abstract void updateBounds(Rect bounds);
}
