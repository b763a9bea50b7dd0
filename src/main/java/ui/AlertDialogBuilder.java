/*
 * Collects the popup view and hands it to a new AppDialog on create.
 */
package ui;

import android.content.Context;
import android.view.View;

/**
 * Builds an AppDialog around one inflated popup layout.
 */
public class AlertDialogBuilder {
    public final Context context;
    public View view;

    public AlertDialogBuilder(Context context) {
        this.context = context;
    }

    public AlertDialogBuilder setView(View view) {
        this.view = view;
        // Returning this lets setView and create be chained.
        return this;
    }

    public AppDialog create() {
        AppDialog dialog = new AppDialog(context);
        // A view that was never set stays null and is passed on as null.
        dialog.setView(view);
        return dialog;
    }
}
