/*
 * Returns one less than a non-zero int; zero triggers throw null, which raises a
 * NullPointerException.
 */
package solver;

public abstract class IntUtils {
    public static int decrementChecked(int i) {
        if (i == 0) {
            throw null;
        } else {
            return i - 1;
        }
    }
}
