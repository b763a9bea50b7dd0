/*
 * Registers a broadcast receiver with the call that suits the running API level.
 */
package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Registers a runtime receiver. From API 34 the platform needs the export flag.
 */
public final class ReceiverRegistrar {

    private ReceiverRegistrar() {
    }

    public static void register(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // RECEIVER_EXPORTED lets broadcasts from other apps reach the receiver as well; below
            // API 34 the two-argument call takes no flag.
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }
}
