/*
 * On a successful consent-info update, hands the stored activity and a new ConsentFormListener to
 * the User Messaging Platform. The platform loads and shows the form only when consent is
 * required.
 */
package v0;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.velnetix.potenzadrive.MainActivity;

import app.obd.ConsentFormListener;

/**
 * After the consent information is updated, shows the consent form when one is required.
 */
public final class ConsentListener implements ConsentInformation.OnConsentInfoUpdateSuccessListener {
    public final MainActivity activity;

    public ConsentListener(MainActivity activity, int kind) {
        this.activity = activity;
    }

    @Override
    public void onConsentInfoUpdateSuccess() {
        // The new ConsentFormListener receives the outcome when the form is dismissed, or at once
        // when no form is needed.
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, new ConsentFormListener());
    }
}
