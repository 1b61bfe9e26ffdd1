/*
 * Seven constants with None first; values() returns them in this order.
 */
package app.kompakt.calendar.ui;

public enum Lookup {
    None,
    Looking,
    Found,
    NotFound,
    Offline,
    Off,
    Ask;
}
