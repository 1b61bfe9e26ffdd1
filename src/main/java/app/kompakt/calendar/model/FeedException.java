/*
 * An IOException that carries an enum reason and an optional numeric code.
 */
package app.kompakt.calendar.model;

import java.io.IOException;

public final class FeedException extends IOException {
    public enum Why {
        NotAddress,
        Already,
        NotFound,
        Private,
        Refused,
        NotCalendar,
        NoEvents,
        TooBig;
    }

    public final Why why;
    public final int code;

    public FeedException(Why why, int code) {
        // The code is shown only when it is positive: for example, (NotFound, 404) gives "NotFound
        // 404" and (NotFound, 0) gives "NotFound".
        super(code > 0 ? why.name() + ' ' + code : why.name());
        this.why = why;
        this.code = code;
    }

    public FeedException(Why why) {
        this(why, 0);
    }
}
