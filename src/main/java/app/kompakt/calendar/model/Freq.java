/*
 * Four frequency constants, from DAILY to YEARLY, in declaration order.
 */
package app.kompakt.calendar.model;

public enum Freq {
    DAILY,
    WEEKLY,
    MONTHLY,
    YEARLY;
}
