/*
 * Holds a one-element array of resource identifiers, filled once when the class loads.
 */
package app.bluetooth;

public abstract class ResourceIds {
    public static final int[] attrs;

    static {
        attrs = new int[]{0x7F04007B};
    }
}
