package app.obd;

public final class ObdSessionState {
    public static BluetoothEnableResultCallback handler;
    public static ObdSessionState instance;
    public static boolean connected;
    public static int state;

    /**
     * Every change schedules a UI update when a listener is registered, and runs the vehicle
     * screen's stateCallback when one is set. With neither, only the value changes.
     */
    public static void setState(int state) {
        ObdSessionState.state = state;
        ActivityResultHandler listener = ObdSessionState.listener;
        if (listener != null) {
            listener.scheduleUiUpdate();
        }
        if (stateCallback != null) {
            stateCallback.run();
        }
    }

    public static ActivityResultHandler listener;

    /**
     * The vehicle screen's repaints for a state change and for a change of the lite edition's
     * points.
     */
    public static Runnable stateCallback;
    public static Runnable pointsCallback;
    public static int points;

    public static void setPoints(int points) {
        ObdSessionState.points = points;
        if (pointsCallback != null) {
            pointsCallback.run();
        }
    }

}
