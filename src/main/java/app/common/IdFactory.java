package app.common;

import java.util.UUID;

public final class IdFactory {

    /** A new random id, 32 hex digits. */
    public static String createId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
