/*
 * Holds one immutable basic or premium forecast detail that extends ForecastDetail. The
 * constructor passes the caller's detail type, a UUID rebuilt from two longs, and the valid-at
 * time converted from epoch seconds up to ForecastDetail. It then stores the readings unchanged.
 * Measurements are Integer and may be null. Wind direction, conditions, intensity and
 * precipitation type are plain ints and so always have a value. Units appear in the field names:
 * Fahrenheit, millibars, km/h, millimetres and percent.
 */
package com.zendevan.inreachcore;

import java.util.Date;
import java.util.UUID;

public class SyncWeatherForecastDetailBasicPrem extends ForecastDetail {
    private final Integer m_temperatureF;
    private final Integer m_pressureMillibar;
    private final Integer m_windSpeedKPH;
    private final Integer m_gustSpeedKPH;
    private final int m_windDirection;
    private final int m_conditions;
    private final int m_intensity;
    private final int m_precipType;
    private final Integer m_precipAmountMm;
    /**
     * Snowfall is kept as a minimum and maximum pair; each end may be null on its own.
     */
    private final Integer m_snowfallAmountMinMm;
    private final Integer m_snowfallAmountMaxMm;
    private final Integer m_precipChancePercent;
    private final Integer m_cloudCoverPercent;
    private final Integer m_humidityPercent;
    // Constructor
    public SyncWeatherForecastDetailBasicPrem(int detailType, long uuidMostSigBits, long uuidLeastSigBits, int validAtDateUnix,
            Integer temperatureF, Integer pressureMillibars, Integer windSpeedKPH, Integer gustSpeedKPH,
            int windDirection, int conditions, int intensity, int precipType, Integer precipAmountMm,
            Integer snowfallMinMm, Integer snowfallMaxMm, Integer precipChancePercent, Integer cloudCoverPercent,
            Integer humidityPercent) {
        // fromUnixSeconds is static, so it can run inside the super() argument list before the
        // instance exists.
        super(detailType, new UUID(uuidMostSigBits, uuidLeastSigBits), fromUnixSeconds(validAtDateUnix));
        m_temperatureF = temperatureF;
        // The parameter pressureMillibars is stored in m_pressureMillibar and read back through
        // getPressureMillibar.
        m_pressureMillibar = pressureMillibars;
        m_windSpeedKPH = windSpeedKPH;
        m_gustSpeedKPH = gustSpeedKPH;
        m_windDirection = windDirection;
        m_conditions = conditions;
        m_intensity = intensity;
        m_precipType = precipType;
        m_precipAmountMm = precipAmountMm;
        m_snowfallAmountMinMm = snowfallMinMm;
        m_snowfallAmountMaxMm = snowfallMaxMm;
        m_precipChancePercent = precipChancePercent;
        m_cloudCoverPercent = cloudCoverPercent;
        m_humidityPercent = humidityPercent;
    }
    
    private static Date fromUnixSeconds(int unixSeconds) {
        // The value is widened to long before multiplying by 1000, so large second counts do not
        // overflow int. For example, 1,700,000,000 becomes 1,700,000,000,000 ms.
        return new Date((long)unixSeconds * 1000);
    }
    
    // Accessors
    public Integer getCloudCoverPercent() {
        return m_cloudCoverPercent;
    }
    public Integer getGustSpeedKPH() {
        return m_gustSpeedKPH ;
    }
    public Integer getHumidityPercent() {
        return m_humidityPercent;
    }
    public int getIntensity() {
        return m_intensity;
    }
    public Integer getPrecipAmountMm() {
        return m_precipAmountMm;
    }
    public Integer getPrecipChancePercent() {
        return m_precipChancePercent;
    }
    public int getPrecipType() {
        return m_precipType;
    }
    public Integer getPressureMillibar() {
        return m_pressureMillibar;
    }
    public Integer getSnowfallAmountMaxMm() {
        return m_snowfallAmountMaxMm;
    }
    public Integer getSnowfallAmountMinMm() {
        return m_snowfallAmountMinMm;
    }
    public Integer getTemperatureF() {
        return m_temperatureF;
    }
    public int getWeatherConditions() {
        return m_conditions;
    }
    public int getWindDirection() {
        return m_windDirection;
    }
    public Integer getWindSpeedKPH() {
        return m_windSpeedKPH;
    }
}
