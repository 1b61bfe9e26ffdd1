package app.kompakt.calendar.model;

import java.io.IOException;

public final class FeedException extends IOException {
    public final FeedException$Why why;
    public final int code;

    public FeedException(FeedException$Why why, int code) {
        // Code is added only when positive, e.g. "NotFound 404"; zero or less gives "NotFound".
        super(code > 0 ? why.name() + ' ' + code : why.name());
        this.why = why;
        this.code = code;
    }
}
