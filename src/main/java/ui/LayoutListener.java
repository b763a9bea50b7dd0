/*
 * One-shot global layout listener that sets a card's corner radius from its laid-out height.
 */
package ui;

import android.view.ViewTreeObserver;

import androidx.cardview.widget.CardView;

/**
 * Rounds an info button's card into a circle once it is laid out, then stops listening.
 */
public final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final CardView cardView;

    public LayoutListener(CardView cardView) {
        this.cardView = cardView;
    }

    @Override
    public void onGlobalLayout() {
        // A zero height means no layout yet; waiting keeps the radius from being set to 0.
        if (cardView.getHeight() == 0) return;
        // Half the height rounds the card into a circle: a height of 48 px gives a radius of 24.
        cardView.setRadius(cardView.getHeight() / 2f);
        // Removed after the first real layout, so later layouts keep this radius.
        cardView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}
