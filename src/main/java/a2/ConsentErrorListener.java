/*
 * Reacts to a failed consent information update only by writing a warning under the Consent log
 * tag; nothing else is changed.
 */
package a2;

import android.util.Log;

import com.google.android.ump.ConsentInformation;

/**
 * A failed consent information update is only logged; the app goes on without a form.
 */
public final class ConsentErrorListener implements ConsentInformation.OnConsentInfoUpdateFailureListener {

    public ConsentErrorListener(int kind) {
    }

    @Override
    public void onConsentInfoUpdateFailure() {
        Log.w("Consent", "consent information update failed");
    }
}
