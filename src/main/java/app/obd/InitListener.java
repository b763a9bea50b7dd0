/*
 * Receives the ads SDK's initialization-complete event and ignores it.
 */
package app.obd;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class InitListener implements OnInitializationCompleteListener {

    @Override
    public final void onInitializationComplete() {
    }
}
