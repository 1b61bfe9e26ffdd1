/*
 * Nine icon identifiers; Glyph.Calendar is passed to Doc.GlyphIcon_9IZ8Weo.
 */
package app.kompakt.calendar.ui;

public enum Glyph {
    Search,
    Upcoming,
    Pencil,
    Trash,
    Prev,
    Next,
    Pin,
    Person,
    Calendar;
}
