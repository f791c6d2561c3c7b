/*
 * Holds one immutable weather location: a UUID rebuilt from its two 64-bit halves, a name, a
 * position, an int of forecast type flags passed through unchanged, and a modified time. The
 * constructor converts the modified time from epoch seconds to a Date.
 */
package com.zendevan.inreachcore;

import java.util.Date;
import java.util.UUID;

public class SyncWeatherLocation {
    private final UUID m_uuid;
    private final String m_name;
    private final double m_latitude;
    private final double m_longitude;
    private final int m_forecastTypeFlags;
    private final Date m_modifiedDate;
    
    public SyncWeatherLocation(long uuidMostSigBits, long uuidLeastSigBits, String name, double latitude, double longitude,
                               int forecastTypeFlags, int modifiedDateUnix) {
        m_uuid = new UUID(uuidMostSigBits, uuidLeastSigBits);
        m_name = name;
        m_latitude = latitude;
        m_longitude = longitude;
        m_forecastTypeFlags = forecastTypeFlags;
        // The value is widened to long before multiplying by 1000. For example, 1,700,000,000
        // seconds becomes 1,700,000,000,000 ms without int overflow.
        m_modifiedDate = new Date((long)modifiedDateUnix * 1000);
    }
    
    public int getForecastTypeFlags() { return m_forecastTypeFlags; }
    public double getLatitude() { return m_latitude; }
    public double getLongitude() { return m_longitude; }
    /**
     * Returns the stored Date object itself, so changes to it show up in this location.
     */
    public Date getModifiedDate() { return m_modifiedDate; }
    public String getName() { return m_name; }
    public UUID getUUID() { return m_uuid; }
}
