package app.kompakt.calendar.model;

import java.util.List;

/**
 * Keeps the given list reference, so later changes to that list show here.
 */
public final class FileEvents {
    public final boolean capped;
    public final List events;

    public FileEvents(List events, boolean capped) {
        this.events = events;
        this.capped = capped;
    }
}
