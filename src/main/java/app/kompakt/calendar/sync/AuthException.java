/*
 * An IOException subtype that carries only a message string.
 */
package app.kompakt.calendar.sync;

import java.io.IOException;

public final class AuthException extends IOException {
    public AuthException(String message) {
        super(message);
    }
}
