/*
 * Immutable value holding what one driving mode page shows, all set once in the constructor.
 */
package ui;

/**
 * One pop-bang driving mode page: its picture, its colour and its name.
 */
public final class DrivingModeItem {
    public final int image;
    public final int color;
    public final String name;

    public DrivingModeItem(int image, int color, String name) {
        this.image = image;
        this.color = color;
        this.name = name;
    }
}
