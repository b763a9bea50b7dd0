/*
 * Abstract BroadcastReceiver base with no members, so each subclass implements onReceive itself.
 */
package app.obd;

import android.content.BroadcastReceiver;

public abstract class BaseReceiver extends BroadcastReceiver {
}
