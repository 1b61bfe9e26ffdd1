/*
 * Seven named categories; ordinal() and values() follow this declaration order.
 */
package app.kompakt.calendar.model;

public enum Kind {
    Date,
    Time,
    Place,
    People,
    Repeat,
    Reminder,
    Calendar;
}
