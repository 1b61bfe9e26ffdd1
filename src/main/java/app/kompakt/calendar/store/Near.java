/*
 * An immutable latitude and longitude pair that is compared and hashed by value.
 */
package app.kompakt.calendar.store;

public final class Near {
    public final double lat;
    public final double lon;

    public Near(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Near)) {
            return false;
        }
        Near near = (Near) other;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
        // Double.hashCode.
        return Double.compare(this.lat, near.lat) == 0 && Double.compare(this.lon, near.lon) == 0;
    }

    public final int hashCode() {
        // The hash is 31 times the lat hash plus the lon hash, so swapping lat and lon usually
        // changes it.
        return Double.hashCode(this.lon) + (Double.hashCode(this.lat) * 31);
    }

    public final String toString() {
        return "Near(lat=" + this.lat + ", lon=" + this.lon + ')';
    }
}
