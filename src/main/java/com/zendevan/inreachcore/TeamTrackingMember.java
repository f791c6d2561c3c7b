/*
 * Holds one team member's latest position report as a serializable record with public, mutable
 * fields. The constructors never leave timestamp null: a null becomes new Date(0). The copy
 * constructor gives the copy its own Date. hasValidSpeed treats NaN as missing, and
 * hasValidPosition checks latitude and longitude against the class's inclusive bounds.
 */
package com.zendevan.inreachcore;

import java.io.Serializable;
import java.util.Date;

public class TeamTrackingMember implements Serializable {

    public static final double MAX_LATITUDE = 90.0;
    public static final double MAX_LONGITUDE = 180;
    public static final double MIN_LATITUDE = -90.0;
    public static final double MIN_LONGITUDE = -180;

    /**
     * Changing this value makes previously serialized instances fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 3L;
    public String address;
    public int colorIndex;
    public float altitudeMeters;    // Meters
    public float courseDegrees;     // Degrees
    public float speedMPS;          // Meters per second
    public String name;
    public double latitude;
    public double longitude;
    public Date timestamp;

    public TeamTrackingMember(TeamTrackingMember other) {
        this(other.address, other.name, other.colorIndex, other.latitude, other.longitude, other.altitudeMeters,
                other.courseDegrees, other.speedMPS, other.timestamp == null ? new Date(0) : new Date(other.timestamp.getTime()));
    }
    
    public TeamTrackingMember(String address, String name, int colorIndex, double latitude, double longitude,
                              float altitudeMeters, float courseDegrees, float speedMPS, Date timestamp) {
        this.address = address;
        this.name = name;
        this.colorIndex = colorIndex;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitudeMeters = altitudeMeters;
        this.courseDegrees = courseDegrees;
        this.speedMPS = speedMPS;
        // A non-null timestamp is stored as the same object the caller passed in.
        this.timestamp = timestamp == null ? new Date(0) : timestamp;
    }
    
    public int getColorIndex() {
        return colorIndex;
    }

    public boolean hasValidSpeed() {
        // Only NaN counts as missing, so infinite speeds still report true.
        return !Float.isNaN(speedMPS);
    }

    public boolean hasValidPosition() {
        // Bounds are inclusive: latitude 90.0 passes and 90.1 fails. A NaN coordinate fails every
        // comparison and so gives false.
        return (latitude >= MIN_LATITUDE && latitude <= MAX_LATITUDE)
            && (longitude >= MIN_LONGITUDE && longitude <= MAX_LONGITUDE);
    }
    
    @Override
    public String toString() {
        // Null name or address fields print as the text null.
        return name + " " + address + " " + latitude + "," + longitude;
    }
}
