/*
 * Five states; None comes first, so its ordinal is zero.
 */
package app.kompakt.calendar.ui;

public enum Asking {
    None,
    Delete,
    DeleteRepeating,
    EditRepeating,
    Place;
}
