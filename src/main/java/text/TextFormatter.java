package text;

/**
 * String joining for log lines.
 */
public final class TextFormatter {

    private TextFormatter() {
    }

    /**
     * The three parts joined in order, e.g. ("[", "INITIALIZATION", "]") gives "[INITIALIZATION]".
     */
    public static String concat(String first, String second, String third) {
        return first + second + third;
    }
}
