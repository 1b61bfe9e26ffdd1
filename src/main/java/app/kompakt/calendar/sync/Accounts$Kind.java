package app.kompakt.calendar.sync;

public enum Accounts$Kind {
    ICloud("iCloud"),
    Google("Google"),
    CalDav("CalDAV"),
    Link("iCalendar");

    /**
     * Display text, which differs from the name, e.g. CalDav shows "CalDAV".
     */
    public final String label;

    private Accounts$Kind(String label) {
        this.label = label;
    }
}
