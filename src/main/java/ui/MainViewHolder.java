/*
 * Plain holder of three references kept as Object, so whoever reads them must cast them back to
 * their real types.
 */
package ui;

/**
 * Holds the licence popup's owner activity, its button and its status icon, so that a licence
 * check result can update the popup.
 */
public final class MainViewHolder {
    public final Object owner;
    public final Object button;
    public final Object icon;

    public MainViewHolder(int kind, Object owner, Object button, Object icon) {
        this.owner = owner;
        this.button = button;
        this.icon = icon;
    }
}
