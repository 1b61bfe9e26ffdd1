package app.kompakt.calendar.model;

import java.util.List;

public final class Resource {
    /**
     * Typed Object but always set from a List; equals and hashCode use the list's own.
     */
    public final Object exceptions;
    public final EventRow master;

    public Resource(EventRow master, List exceptions) {
        this.master = master;
        this.exceptions = exceptions;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Resource)) {
            return false;
        }
        Resource resource = (Resource) other;
        // Exceptions compare by list contents in order; a null master throws here.
        return this.master.equals(resource.master) && this.exceptions.equals(resource.exceptions);
    }

    public final int hashCode() {
        // Uses the same two fields as equals, so equal resources hash alike.
        return this.exceptions.hashCode() + (this.master.hashCode() * 31);
    }

    public final String toString() {
        return "Resource(master=" + this.master + ", exceptions=" + this.exceptions + ')';
    }
}
