/*
 * Builds an immutable snapshot of one weather forecast from raw values. The forecast and location
 * UUIDs are rebuilt from their 64-bit halves. It keeps int codes for type, provider and status,
 * two flags, and a position. Times arrive as epoch seconds and become Date objects in the
 * constructor. Both time zone offsets pass through validTzOffset, so their getters return an
 * Integer that is null when the input fell outside plus or minus 24 hours.
 */
package com.zendevan.inreachcore;

import java.util.Date;
import java.util.UUID;

public class SyncWeatherForecast {
    private final UUID m_forecastUUID;
    private final UUID m_locationUUID;
    private final int m_forecastType;
    private final int m_provider;
    private final int m_status;
    private final boolean m_showAlert;
    private final boolean m_readStatus;
    private final double m_latitude;
    private final double m_longitude;
    /**
     * These three Date fields and the two offset fields are package-private rather than private.
     * The Date getters return the stored objects themselves, so a caller that changes a returned
     * Date changes this forecast.
     */
    final Date m_modifiedDate;
    final Date m_issuedDate;
    final Integer m_tzOffsetMinutes;
    final Integer m_tzOffset2Minutes;
    final Date m_tzOffset2StartDate;
    
    public SyncWeatherForecast(long uuidMostSigBitsForecast, long uuidLeastSigBitsForecast,
            long uuidMostSigBitsLocation, long uuidLeastSigBitsLocation, int forecastType, int provider, int status,
            boolean showAlert, boolean readStatus, double latitude, double longitude, int modifiedDateUnix, int issuedDateUnix,
            int tzOffsetMinutes, int tzOffset2Minutes, int tzOffset2StartDateUnix) {
        // The first argument of the UUID constructor supplies the most significant 64 bits and the
        // second supplies the least significant 64 bits.
        m_forecastUUID = new UUID(uuidMostSigBitsForecast, uuidLeastSigBitsForecast);
        m_locationUUID = new UUID(uuidMostSigBitsLocation, uuidLeastSigBitsLocation);
        m_forecastType = forecastType;
        m_provider = provider;
        m_status = status;
        m_showAlert = showAlert;
        m_readStatus = readStatus;
        m_latitude = latitude;
        m_longitude = longitude;
        m_modifiedDate = fromUnixSeconds(modifiedDateUnix);
        m_issuedDate = fromUnixSeconds(issuedDateUnix);
        m_tzOffsetMinutes = validTzOffset(tzOffsetMinutes);
        m_tzOffset2Minutes = validTzOffset(tzOffset2Minutes);
        // A start value of 0 becomes the epoch, not null, even when the second offset is null.
        m_tzOffset2StartDate = fromUnixSeconds(tzOffset2StartDateUnix);
    }
    
    private static Date fromUnixSeconds(int unixSeconds) {
        // The value is widened to long before multiplying by 1000 to avoid int overflow.
        return new Date((long)unixSeconds * 1000);
    }
    
    // Return a valid timezone offset in minutes or null for invalid inputs.
    private static Integer validTzOffset(int tzOffsetMinutes) {
        // Offsets beyond +/-24 hours are treated as invalid.
        if (tzOffsetMinutes < -24*60 || tzOffsetMinutes > 24*60) {
            return null;
        }
        return Integer.valueOf(tzOffsetMinutes);
    }

    public int getForecastProvider() {
        return m_provider;
    }

    public int getForecastStatus() {
        return m_status;
    }

    public int getForecastType() {
        return m_forecastType;
    }

    public UUID getForecastUUID() {
        return m_forecastUUID;
    }

    public Date getIssuedDate() {
        return m_issuedDate;
    }

    public double getLatitude() {
        return m_latitude;
    }

    public UUID getLocationUUID() {
        return m_locationUUID;
    }

    public double getLongitude() {
        return m_longitude;
    }

    public Date getModifiedDate() {
        return m_modifiedDate;
    }

    public boolean getReadStatus() {
        return m_readStatus;
    }

    public boolean getShowAlert() {
        return m_showAlert;
    }

    public Integer getTzOffset2Minutes() {
        return m_tzOffset2Minutes;
    }

    public Date getTzOffset2StartDate() {
        return m_tzOffset2StartDate;
    }

    public Integer getTzOffsetMinutes() {
        return m_tzOffsetMinutes;
    }
}
