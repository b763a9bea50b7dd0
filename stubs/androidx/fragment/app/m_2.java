package androidx.fragment.app;

import android.app.Dialog;
import android.content.Context;

/**
 * Stand-in for the licence checker's dialog (PiracyChecker.p): N(allowStateLoss, fromOnDismiss)
 * dismisses it. Nothing in this build shows one, as LicenseChecker sets its own callbacks.
 */
public class m_2 extends Dialog {

    public m_2(Context context) {
        super(context);
    }

    public void N(boolean allowStateLoss, boolean fromOnDismiss) {
        dismiss();
    }
}
