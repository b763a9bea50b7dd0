package app.obd;

import com.google.android.ump.ConsentForm;
import com.velnetix.potenzadrive.MainActivity;

import ui.AppDialog;

public final class ConsentFormListener implements ConsentForm.OnConsentFormDismissedListener {
    @Override
    public final void a() {
        AppDialog activeDialog = MainActivity.activeDialog;
    }
}
