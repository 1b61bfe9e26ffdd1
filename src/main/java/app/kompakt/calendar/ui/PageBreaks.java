package app.kompakt.calendar.ui;

import androidx.compose.runtime.snapshots.SnapshotStateMap;

public final class PageBreaks {
    /**
     * Compose tracks reads during composition, so writes trigger recomposition.
     */
    public final SnapshotStateMap extra = new SnapshotStateMap();
}
