package ui;

/**
 * The pop-bang presets by name, in driving mode page order.
 */
public final class Presets {
    public static final String[] presetNames = {"ECO", "COMFORT", "SPORT", "RACE"};

    private Presets() {
    }
}
