/*
 * Immutable row value: the name, the details text and the selection flag are all fixed in the
 * constructor and exposed as final fields.
 */
package app.obd;

/**
 * One row of the OBD-II protocol list. selected drives its radio button.
 */
public final class DeviceProtocolItem {
    public final String name;
    public final String details;
    public final boolean selected;

    public DeviceProtocolItem(String name, String details, boolean selected) {
        this.name = name;
        this.details = details;
        this.selected = selected;
    }
}
