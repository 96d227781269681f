/*
 * Treats null and a zero-length string alike as empty.
 */
package unnamed;

/**
 * String helpers for the metrics client
 */
public final class StringChecks {

    public static boolean isEmpty(final String s) {
        return s == null || s.length() == 0;
    }
}
