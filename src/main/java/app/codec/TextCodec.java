package app.codec;

/** Wraps a text (a session key) under another key text, so only a holder of that key reads it. */
public final class TextCodec {

    public static byte[] encode(String text, String key) {
        try {
            return AesCipher.encrypt(key, text.getBytes("UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }
}
