package app.kompakt.calendar.model;

/**
 * Reason codes for FeedException; reordering changes their ordinals.
 */
public enum FeedException$Why {
    NotAddress,
    Already,
    NotFound,
    Private,
    Refused,
    NotCalendar,
    NoEvents,
    TooBig;

    private FeedException$Why() {
    }
}
