/*
 * Abstract, immutable base that stores a forecast type code, a UUID and a date, all set once in
 * the constructor and exposed through getters.
 */
package com.zendevan.inreachcore;

import java.util.Date;
import java.util.UUID;

public abstract class ForecastDetail
{
    private final int m_forecastType;
    private final UUID m_forecastUUID;
    private final Date m_detailDate;

    public ForecastDetail(int forecastType, UUID forecastUUID, Date detailDate)
    {
        m_forecastType = forecastType;
        m_forecastUUID = forecastUUID;
        // The Date reference is stored as passed, so later changes the caller makes to that Date
        // show through getDetailDate(). Null arguments are kept as null.
        m_detailDate = detailDate;
    }

    public Date getDetailDate()
    {
        return m_detailDate;
    }

    public int getForecastType()
    {
        return m_forecastType;
    }

    public UUID getForecastUUID()
    {
        return m_forecastUUID;
    }
}
