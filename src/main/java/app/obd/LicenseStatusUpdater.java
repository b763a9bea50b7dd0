/*
 * Applies one license-check state to the main screen's license button and icon. The state passed
 * in picks the button text, its alpha and clickability, the icon index given to setLicenseImage,
 * and any message shown. State 1 is the only one that greys out and disables the button, and the
 * only one that leaves the retry handler alone. State 2 reads LicenseChecker.licenseState to
 * choose between the success look and the retry look. Each holder field is cast to the view type
 * it is used as, so the holder must carry a MainActivity owner, a Button and an ImageView.
 */
package app.obd;

import android.widget.Button;
import android.widget.ImageView;

import com.velnetix.potenzadrive.MainActivity;
import com.velnetix.potenzadrive.obd.R;
import ui.MainViewHolder;
import util.ActivityUtils;

public final class LicenseStatusUpdater implements Runnable {
    public final MainViewHolder holder;
    public final int state;
    public LicenseStatusUpdater(MainViewHolder holder, int state) {
        this.state = state;
        this.holder = holder;
    }

    @Override
    public void run() {
        switch (state) {
            // State 0 is a failed check: the button becomes a clickable retry at full opacity, the
            // icon takes index 0 and the invalid-license message is shown.
            case 0: {
                ((Button) holder.button).setText(((MainActivity) holder.owner).getResources().
                        getString(R.string.mainactivity_license_button_dynamic_retry));
                ((Button) holder.button).setAlpha(1f);
                ((Button) holder.button).setClickable(true);
                MainActivity.clearRetryHandler();
                MainActivity.setLicenseImage(((MainActivity) holder.owner).mainActivity, (ImageView) holder.icon, 0);
                ActivityUtils.showMessage(1, ((MainActivity) holder.owner).mainActivityContext, ((MainActivity) holder.owner).getResources().
                        getString(R.string.mainactivity_license_invalid));
                break;
            }
            // State 1 is an ongoing check: the button is half transparent and not clickable, so it
            // cannot start another check until some other state restores it.
            case 1: {
                ((Button) holder.button).setText(((MainActivity) holder.owner).getResources().
                        getString(R.string.mainactivity_license_button_dynamic_verifying));
                ((Button) holder.button).setAlpha(.5f);
                ((Button) holder.button).setClickable(false);
                MainActivity.setLicenseImage(((MainActivity) holder.owner).mainActivity, (ImageView) holder.icon, 1);
                break;
            }
            case 2: {
                // Only a licenseState of exactly 127 counts as success here; every other value
                // falls through to the retry look.
                if (LicenseChecker.licenseState == 127) {
                    ((Button) holder.button).setText(((MainActivity) holder.owner).getResources().
                            getString(R.string.mainactivity_license_button_dynamic_ok));
                    ((Button) holder.button).setAlpha(1f);
                    ((Button) holder.button).setClickable(true);
                    MainActivity.clearRetryHandler();
                    MainActivity.setLicenseImage(((MainActivity) holder.owner).mainActivity, (ImageView) holder.icon, 3);
                    ActivityUtils.showMessage(1, ((MainActivity) holder.owner).mainActivityContext, ((MainActivity) holder.owner).getResources().
                            getString(R.string.mainactivity_license_valid));
                } else {
                    ((Button) holder.button).setText(((MainActivity) holder.owner).getResources().
                            getString(R.string.mainactivity_license_button_dynamic_retry));
                    ((Button) holder.button).setAlpha(1f);
                    ((Button) holder.button).setClickable(true);
                    MainActivity.clearRetryHandler();
                    MainActivity.setLicenseImage(((MainActivity) holder.owner).mainActivity, (ImageView) holder.icon, 0);
                    // The lost-internet message appears only when getInternetState reports 0, so a
                    // failure while connected shows no message at all.
                    if (ActivityUtils.getInternetState(((MainActivity) holder.owner).mainActivityContext) == 0) {
                        ActivityUtils.showMessage(1, ((MainActivity) holder.owner).mainActivityContext, ((MainActivity) holder.owner).getResources().
                                getString(R.string.mainactivity_license_internet_lost));
                    }
                }
                break;
            }
            // Every state other than 0, 1 and 2, such as 3, gets the success look without
            // consulting licenseState.
            default: {
                ((Button) holder.button).setText(((MainActivity) holder.owner).getResources().
                        getString(R.string.mainactivity_license_button_dynamic_ok));
                ((Button) holder.button).setAlpha(1f);
                ((Button) holder.button).setClickable(true);
                MainActivity.clearRetryHandler();
                MainActivity.setLicenseImage(((MainActivity) holder.owner).mainActivity, (ImageView) holder.icon, 3);
                ActivityUtils.showMessage(1, ((MainActivity) holder.owner).mainActivityContext, ((MainActivity) holder.owner).getResources().
                        getString(R.string.mainactivity_license_valid));
                break;
            }
        }
    }
}
