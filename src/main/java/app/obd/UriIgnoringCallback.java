package app.obd;

import android.net.Uri;

import settings.AppSettings;

/**
 * Callback whose onUriResult does nothing, so every URI result is discarded.
 */
public final class UriIgnoringCallback extends AppSettings {
  @Override
  public final void onUriResult(Uri uri, boolean flag) {
  }
}
