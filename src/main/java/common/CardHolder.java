/*
 * Gives elevation code a card's view and background, whether corners may overlap, and a way to set
 * the shadow padding.
 */
package common;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * A card view with its shadowed background, as the elevation code sees it.
 */
public abstract class CardHolder {
    public Drawable background;
    public View cardView;

    public abstract boolean preventCornerOverlap();

    public abstract void setShadowPadding(int left, int top, int right, int bottom);
}
