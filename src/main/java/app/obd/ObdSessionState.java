package app.obd;

public final class ObdSessionState {
    public static BluetoothEnableResultCallback handler;
    public static ObdSessionState instance;
    public static boolean connected;
    public static int state;

    /**
     * Every change schedules a UI update when a listener is registered. With none, only the value
     * changes.
     */
    public static void setState(int i) {
        state = i;
        ActivityResultHandler listener = ObdSessionState.listener;
        if (listener != null) {
            listener.scheduleUiUpdate();
        }
    }

    public static ActivityResultHandler listener;

}
