/*
 * Runs one license check on its own thread and then records the outcome. A licenseState of 127
 * sets mode 3 and resets the stored attempt count. Any other value sets mode 0 and adds one to the
 * count. Afterwards the shared piracy checker is torn down and its static reference cleared.
 */
package app.obd;

import com.github.javiersantos.piracychecker.PiracyChecker;
import util.ActivityUtils;
import settings.AppSettings;

public final class LicenseCheckThread extends Thread {
    public final MenuClickListener owner;
    public LicenseCheckThread(MenuClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        LicenseChecker.checkLicense(owner.activity.mainActivityContext);
        // The state is read only after this call returns, so it reflects whatever the check has
        // stored by then.
        ActivityUtils.sleep(3000, false);
        if (LicenseChecker.licenseState == 127) {
            LicenseChecker.updateMode(3);
            AppSettings.editor.putInt("key_license_attempts", 0);
        } else {
            LicenseChecker.updateMode(0);
            // For example, a stored count of 2 becomes 3 after a failed check, and the single
            // commit below persists whichever branch's edit was made.
            int retries = AppSettings.prefs.getInt("key_license_attempts", 0);
            AppSettings.editor.putInt("key_license_attempts", retries + 1);
        }
        AppSettings.editor.commit();
        PiracyChecker checker = LicenseChecker.piracyChecker;
        if (checker != null) {
            if (checker.p != null) {
                checker.p.N(false, false);
            }
            checker.p = null;
            checker.a();
            checker.q = null;
            LicenseChecker.piracyChecker = null;
        }
    }
}
