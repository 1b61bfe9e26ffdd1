/*
 * Three constants, Week, Weekend and Month, in declaration order.
 */
package app.kompakt.calendar.model;

public enum Vague {
    Week,
    Weekend,
    Month;
}
