/*
 * Subclass of the platform AlertDialog that adds only a context constructor with the default
 * dialog theme.
 */
package ui;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The app's popup: a plain AlertDialog that shows the view its builder was given.
 */
public class AppDialog extends AlertDialog {

    public AppDialog(Context context) {
        super(context);
    }
}
