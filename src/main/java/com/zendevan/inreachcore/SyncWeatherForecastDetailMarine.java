/*
 * Holds one immutable marine forecast detail that extends ForecastDetail. It always passes 4 as
 * the detail type, along with a UUID built from two longs and a valid-at time converted from epoch
 * seconds. The first constructor takes every measurement as a nullable Integer. The second takes a
 * different argument order and plain int values for the ocean current and wave direction. It boxes
 * those values and reorders them, then delegates to the first constructor. It drops its detailType
 * and the four reserved values. Values that come through the second constructor for current
 * direction, current speed and wave direction are therefore never null.
 */
package com.zendevan.inreachcore;

import java.util.Date;
import java.util.UUID;

public class SyncWeatherForecastDetailMarine extends ForecastDetail {
    /**
     * Marine alerts are a plain int, so this field always has a value, unlike the Integer fields
     * below.
     */
    private final int m_marineAlerts;
    private final Integer m_visibilityM;
    /**
     * Fields ending in DegreesTrue are read through getters whose names end only in Degrees.
     */
    private final Integer m_windDirectionDegreesTrue;
    private final Integer m_windSpeedKPH;
    private final Integer m_gustSpeedKPH;
    private final Integer m_oceanCurrentDirectionDegreesTrue;
    private final Integer m_oceanCurrentSpeedKPH;
    private final Integer m_waveDirectionDegreesTrue;
    private final Integer m_waveHeightFeet;
    private final Integer m_wavePeriodSeconds;
    
    // Constructor - version that accepts nullable values
    public SyncWeatherForecastDetailMarine(long uuidMostSigBits, long uuidLeastSigBits, int validAtDateUnix, int marineAlerts,
                                    Integer visibilityM, Integer windDirectionDegreesTrue, Integer windSpeedKPH,
                                    Integer gustSpeedKPH, Integer oceanCurrentDirectionDegreesTrue,
                                    Integer oceanCurrentSpeedKPH, Integer waveDirectionDegreesTrue,
                                    Integer waveHeightFeet, Integer wavePeriodSeconds) {
        // The detail type is fixed at 4 here, whatever type a caller of the second constructor
        // supplies.
        super(4, new UUID(uuidMostSigBits, uuidLeastSigBits), fromUnixSeconds(validAtDateUnix));
        m_marineAlerts = marineAlerts;
        m_visibilityM = visibilityM;
        m_windDirectionDegreesTrue = windDirectionDegreesTrue;
        m_windSpeedKPH = windSpeedKPH;
        m_gustSpeedKPH = gustSpeedKPH;
        m_oceanCurrentDirectionDegreesTrue = oceanCurrentDirectionDegreesTrue;
        m_oceanCurrentSpeedKPH = oceanCurrentSpeedKPH;
        m_waveDirectionDegreesTrue = waveDirectionDegreesTrue;
        m_waveHeightFeet = waveHeightFeet;
        m_wavePeriodSeconds = wavePeriodSeconds;
    }
    
    // Constructor - version that accepts native values; the detail type and trailing values are ignored
    public SyncWeatherForecastDetailMarine(int detailType, long uuidMostSigBits, long uuidLeastSigBits, int validAtDateUnix,
                                    Integer visibilityM, Integer windDirectionDegreesTrue, Integer windSpeedKPH,
                                    Integer gustSpeedKPH, int marineAlerts, int oceanCurrentDirectionDegreesTrue,
                                    int oceanCurrentSpeedKPH, int waveDirectionDegreesTrue,
                                    Integer waveHeightFeet, Integer wavePeriodSeconds,
                                    Integer reserved7, Integer reserved8, Integer reserved9, Integer reserved10) {
        // marineAlerts moves from ninth place to fourth in the argument list. The three int values
        // are boxed with Integer.valueOf, which never yields null.
        this(uuidMostSigBits, uuidLeastSigBits, validAtDateUnix, marineAlerts, visibilityM, windDirectionDegreesTrue, windSpeedKPH, gustSpeedKPH,
                Integer.valueOf(oceanCurrentDirectionDegreesTrue), Integer.valueOf(oceanCurrentSpeedKPH), Integer.valueOf(waveDirectionDegreesTrue),
                waveHeightFeet, wavePeriodSeconds);
    }
    
    private static Date fromUnixSeconds(int unixSeconds) {
        // The value is widened to long before multiplying by 1000 to avoid int overflow.
        return new Date((long)unixSeconds * 1000);
    }

    // Accessors with nullable values.
    public Integer getGustSpeedKPH() {
        return m_gustSpeedKPH ;
    }
    public int getMarineAlerts() {
        return m_marineAlerts;
    }
    public Integer getMarineVisibilityMeters() {
        return m_visibilityM;
    }
    public Integer getOceanCurrentDirectionDegrees() {
        return m_oceanCurrentDirectionDegreesTrue;
    }
    public Integer getOceanCurrentSpeedKPH() {
        return m_oceanCurrentSpeedKPH;
    }
    public Integer getWaveDirectionDegrees() {
        return m_waveDirectionDegreesTrue;
    }
    public Integer getWaveHeightFeet() {
        return m_waveHeightFeet;
    }
    public Integer getWavePeriodSeconds() {
        return m_wavePeriodSeconds;
    }
    public Integer getWindDirectionDegrees() {
        return m_windDirectionDegreesTrue;
    }
    public Integer getWindSpeedKPH() {
        return m_windSpeedKPH;
    }
}
