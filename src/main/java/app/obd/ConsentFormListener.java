/*
 * Consent form dismissal callback that does nothing, so dismissing the form triggers no follow-up.
 */
package app.obd;

import com.google.android.ump.ConsentForm;

public final class ConsentFormListener implements ConsentForm.OnConsentFormDismissedListener {
    @Override
    public final void onConsentFormDismissed() {
    }
}
