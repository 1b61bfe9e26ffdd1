/*
 * Four constants, whose ordinal order is Contact, Before, Map, Typed.
 */
package app.kompakt.calendar.store;

public enum Source {
    Contact,
    Before,
    Map,
    Typed;
}
