/*
 * Immutable pair of a label and an image int for one exhaust position page.
 */
package ui;

/**
 * One pop-bang exhaust position page: its name and its picture.
 */
public final class ExhaustPositionItem {
    public final String name;
    public final int image;

    public ExhaustPositionItem(String name, int image) {
        this.name = name;
        this.image = image;
    }
}
