/*
 * One key-text constant, kept in a single place.
 */
package app.keys;

public final class CipherKeys {
    public static final String KEY_TEXT = "KEY_TEXT_PLACEHOLDER";
}
