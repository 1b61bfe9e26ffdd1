/*
 * Pairs a list of places with an offline flag; equality and hashing go through the list's own
 * element equality.
 */
package app.kompakt.calendar.ui;

import java.util.ArrayList;

public final class Finder$Found {
    public final boolean offline;
    /**
     * The constructor stores the caller's list as it is, so changing that list later changes
     * equals and hashCode.
     */
    public final ArrayList places;

    public Finder$Found(ArrayList places, boolean offline) {
        this.places = places;
        this.offline = offline;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Finder$Found)) {
            return false;
        }
        Finder$Found finder$Found = (Finder$Found) other;
        return this.places.equals(finder$Found.places) && this.offline == finder$Found.offline;
    }

    public final int hashCode() {
        // The hash is 31 times the list hash plus the hash of the offline flag.
        int m = this.places.hashCode() * 31;
        return Boolean.hashCode(this.offline) + m;
    }

    public final String toString() {
        return "Found(places=" + this.places + ", offline=" + this.offline + ')';
    }
}
