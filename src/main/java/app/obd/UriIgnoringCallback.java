/*
 * Custom Tabs callback whose URI result handler ignores the result.
 */
package app.obd;

import android.net.Uri;

import androidx.browser.customtabs.CustomTabsCallback;

public final class UriIgnoringCallback extends CustomTabsCallback {
  public final void onUriResult(Uri uri, boolean flag) {
  }
}
