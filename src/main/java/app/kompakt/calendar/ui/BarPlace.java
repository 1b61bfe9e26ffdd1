/*
 * An immutable value holding a float start, a float span and two flags, with field-by-field
 * equality, hashing and text.
 */
package app.kompakt.calendar.ui;

import androidx.activity.BackEventCompat$$ExternalSyntheticOutline0;

public final class BarPlace {
    public final boolean canBack;
    public final boolean more;
    public final float span;
    public final float start;

    /**
     * The constructor takes start and span before the two booleans, which is not the order the
     * fields are declared in.
     */
    public BarPlace(float start, float span, boolean canBack, boolean more) {
        this.start = start;
        this.span = span;
        this.canBack = canBack;
        this.more = more;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof BarPlace)) {
            return false;
        }
        BarPlace barPlace = (BarPlace) other;
        // Float.compare makes NaN equal to itself and 0.0f unequal to -0.0f, so equal objects also
        // hash the same.
        return Float.compare(this.start, barPlace.start) == 0 && Float.compare(this.span, barPlace.span) == 0 && this.canBack == barPlace.canBack && this.more == barPlace.more;
    }

    public final int hashCode() {
        // The hash folds in start, span, canBack and then more; if a field is added here, it must
        // also be added to equals.
        int m = BackEventCompat$$ExternalSyntheticOutline0.m(BackEventCompat$$ExternalSyntheticOutline0.m(this.span, Float.hashCode(this.start) * 31, 31), 31, this.canBack);
        return Boolean.hashCode(this.more) + m;
    }

    public final String toString() {
        return "BarPlace(start=" + this.start + ", span=" + this.span + ", canBack=" + this.canBack + ", more=" + this.more + ')';
    }
}
