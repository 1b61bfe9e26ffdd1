package app.kompakt.calendar.ui;

import androidx.activity.result.contract.ActivityResultContracts$RequestPermission;

public abstract class Type {
    /**
     * Label and Button are both 22 but set apart; changing one leaves the other.
     */
    public static final long Label = ActivityResultContracts$RequestPermission.getSp(22);
    public static final long Title = ActivityResultContracts$RequestPermission.getSp(26);
    public static final long Button = ActivityResultContracts$RequestPermission.getSp(22);
    public static final long Small = ActivityResultContracts$RequestPermission.getSp(19);

    static {
        ActivityResultContracts$RequestPermission.getSp(18);
    }
}
