/*
 * Static helpers only; the private constructor prevents instances.
 */
package so.util;

/**
 * String helpers shared by the database managers.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * True for null and for "".
     */
    public static boolean isEmptyString(String value) {
        // A string of spaces counts as non-empty here.
        return value == null || value.length() == 0;
    }
}
