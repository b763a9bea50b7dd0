/*
 * Handles clicks on the main screen, with the index given at construction choosing the action for
 * the view it is attached to. Index 0 starts or concludes a license check, and 1 writes and shares
 * a report file. Indexes 2 to 4 close the current dialog, and 5 to 8 open the vehicle, garage,
 * tune or settings screens unless access is blocked. Index 9 and higher open the test or settings
 * screen when online or on adapter setting 1. Much of the state is static on MainActivity
 * (alertDialogType, activeDialog, exitThread) and on LicenseChecker (currentMode, flags), so
 * branches read and reset values other screens share.
 */
package app.obd;

import android.content.Intent;
import android.view.View;

import com.velnetix.potenzadrive.GarageActivity;
import com.velnetix.potenzadrive.MainActivity;
import com.velnetix.potenzadrive.OBDIITestActivity;
import com.velnetix.potenzadrive.SettingsActivity;
import com.velnetix.potenzadrive.TuneActivity;
import com.velnetix.potenzadrive.VehicleActivity;
import com.velnetix.potenzadrive.obd.R;
import util.ActivityUtils;
import settings.AppSettings;
import logging.DebugFileWriter;

public final class MenuClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int index;
    public MenuClickListener(MainActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (index) {
            case 0: {
                // LicenseCheckThread sets mode 3 after a licenseState of 127, so a click in that
                // mode closes the dialog and clears the version-issue flag instead of checking
                // again.
                if (LicenseChecker.currentMode == 3) {
                    MainActivity.alertDialogType = 0;
                    // activeDialog must be non-null here, as in cases 2 to 4, since it is
                    // dereferenced without a check.
                    MainActivity.activeDialog.dismiss();
                    MainActivity.activeDialog = null;
                    activity.hasVersionIssue = false;
                } else if (ActivityUtils.getInternetState(activity.mainActivityContext) == 1) {
                    // The mode is set to 1 before the thread starts, so it is already in place
                    // while the check runs; the thread later moves it to 3 or 0.
                    LicenseChecker.updateMode(1);
                    MainActivity.exitThread = new LicenseCheckThread(this);
                    MainActivity.exitThread.start();
                } else {
                    ActivityUtils.showMessage(1, activity.mainActivityContext, activity.getResources().
                            getString(R.string.mainactivity_license_internet_off));
                }
                break;
            }
            case 1: {
                // The directory is resolved first because createFile needs it, and the file name
                // comes from the stored timestamp preference. The report text is written to the
                // file before the file is handed to shareFile.
                DebugFileWriter.directory = DebugFileWriter.getDirectory(activity.mainActivityContext);
                DebugFileWriter.file = DebugFileWriter.createFile(DebugFileWriter.directory, AppSettings.prefs.getString("key_settings_filename_timestamp", null));
                DebugFileWriter.writeText(DebugFileWriter.file, ActivityUtils.buildReport(activity.mainActivityContext), false);
                ActivityUtils.shareFile(activity.mainActivity, activity.mainActivityContext, activity.resultLauncher,
                        DebugFileWriter.file);
                break;
            }
            case 2: {
                MainActivity.alertDialogType = 0;
                activity.whatsNewShown = false;
                // The value 48 is stored under the what's-new version code key and the shown flag
                // is cleared before the dialog is closed; apply saves without waiting, unlike the
                // commit in LicenseCheckThread.
                AppSettings.editor.putInt("key_main_whats_new_version_code", 48);
                AppSettings.editor.apply();
                MainActivity.activeDialog.dismiss();
                MainActivity.activeDialog = null;
                break;
            }
            case 3: {
                MainActivity.alertDialogType = 0;
                MainActivity.activeDialog.dismiss();
                MainActivity.activeDialog = null;
                break;
            }
            case 4: {
                MainActivity.alertDialogType = 0;
                MainActivity.activeDialog.dismiss();
                MainActivity.activeDialog = null;
                break;
            }
            case 5: {
                // Cases 5 to 8 share this gate: if bit 0 of alertDialogType is set (for example,
                // type 1 or 3) or a version issue is flagged, the click opens nothing. A message
                // follows only when hasVersionIssue is true and flags is 0 or 3. With only the bit
                // set, or with other flag values, the click is silent.
                if ((MainActivity.alertDialogType&1) != 0 || activity.hasVersionIssue) {
                    if (activity.hasVersionIssue) {
                        switch (LicenseChecker.flags) {
                            case 0: {
                                ActivityUtils.showMessage(1, activity.mainActivityContext, activity.getResources().
                                        getString(R.string.mainactivity_app_not_liccensed));
                                break;
                            }
                            case 3: {
                                ActivityUtils.showMessage(1, activity.mainActivityContext, activity.getResources().
                                        getString(R.string.mainactivity_version_not_supported));
                                break;
                            }
                        }
                    }
                    break;
                }
                // A stored favorite of -1, which is also the default when none is saved, opens the
                // my-car popup; any other value is passed on, so 4 opens VehicleActivity with
                // VehicleID 4.
                if (AppSettings.prefs.getInt("key_my_car_favorite", -1) != -1) {
                    Intent intent = new Intent(activity.mainActivityContext, VehicleActivity.class);
                    intent.putExtra("VehicleID", AppSettings.prefs.getInt("key_my_car_favorite", -1));
                    // Cases 6 to 8 start from the clicked view's context, but this intent starts
                    // from mainActivityContext and carries the new-task flag.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.mainActivityContext.startActivity(intent);
                } else {
                    activity.showMyCarPopup();
                }
                break;
            }
            case 6: {
                if ((MainActivity.alertDialogType&1) != 0 || activity.hasVersionIssue) {
                    if (activity.hasVersionIssue) {
                        switch (LicenseChecker.flags) {
                            case 0: {
                                ActivityUtils.showMessage(1, activity.mainActivityContext, activity.getResources().
                                        getString(R.string.mainactivity_app_not_liccensed));
                                break;
                            }
                            case 3: {
                                ActivityUtils.showMessage(1, activity.mainActivityContext, activity.getResources().
                                        getString(R.string.mainactivity_version_not_supported));
                                break;
                            }
                        }
                    }
                    break;
                }
                Intent intent = new Intent(view.getContext(), GarageActivity.class);
                view.getContext().startActivity(intent);
                break;
            }
            case 7: {
                if ((MainActivity.alertDialogType&1) != 0 || activity.hasVersionIssue) {
                    if (activity.hasVersionIssue) {
                        switch (LicenseChecker.flags) {
                            case 0: {
                                ActivityUtils.showMessage(1, activity.mainActivityContext, activity.getResources().
                                        getString(R.string.mainactivity_app_not_liccensed));
                                break;
                            }
                            case 3: {
                                ActivityUtils.showMessage(1, activity.mainActivityContext, activity.getResources().
                                        getString(R.string.mainactivity_version_not_supported));
                                break;
                            }
                        }
                    }
                    break;
                }
                Intent intent = new Intent(view.getContext(), TuneActivity.class);
                view.getContext().startActivity(intent);
                break;
            }
            case 8: {
                if ((MainActivity.alertDialogType&1) != 0 || activity.hasVersionIssue) {
                    if (activity.hasVersionIssue) {
                        switch (LicenseChecker.flags) {
                            case 0: {
                                ActivityUtils.showMessage(1, activity.mainActivityContext, activity.getResources().
                                        getString(R.string.mainactivity_app_not_liccensed));
                                break;
                            }
                            case 3: {
                                ActivityUtils.showMessage(1, activity.mainActivityContext, activity.getResources().
                                        getString(R.string.mainactivity_version_not_supported));
                                break;
                            }
                        }
                    }
                    break;
                }
                Intent intent = new Intent(view.getContext(), SettingsActivity.class);
                view.getContext().startActivity(intent);
                break;
            }
            case 9: {
                int adapter = AppSettings.prefs.getInt("key_settings_communication_interface", 0);
                // Either an internet state of 1 or communication interface setting 1 is enough;
                // offline with setting 0, the internet popup is shown instead. loadAds runs only
                // after the activity has been started.
                if (ActivityUtils.getInternetState(activity.mainActivityContext) == 1 || adapter == 1) {
                    Intent intent = new Intent(view.getContext(), OBDIITestActivity.class);
                    view.getContext().startActivity(intent);
                    activity.loadAds();
                    break;
                }
                activity.showInternetPopup();
                break;
            }
            default: {
                // This is the same check as index 9 but opens SettingsActivity, and every index
                // above 9 lands here.
                int adapter = AppSettings.prefs.getInt("key_settings_communication_interface", 0);
                if (ActivityUtils.getInternetState(activity.mainActivityContext) == 1 || adapter == 1) {
                    Intent intent = new Intent(view.getContext(), SettingsActivity.class);
                    view.getContext().startActivity(intent);
                    activity.loadAds();
                    break;
                }
                activity.showInternetPopup();
            }
        }
    }
}
