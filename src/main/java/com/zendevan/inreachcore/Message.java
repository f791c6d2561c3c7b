/*
 * Abstract, serializable base for messages. It holds a header version, address code, message code,
 * text, track interval, position, altitude, course and speed, a UTC time in whole seconds, an
 * identifier and a state code, each behind a plain getter and setter. Most fields are volatile, so
 * single reads and writes are seen across threads, but a series of setters is not applied as one
 * atomic step. The constants give header-version values and the numeric ranges for address codes.
 */
package com.zendevan.inreachcore;

import java.io.Serializable;
import java.util.Date;

abstract public class Message implements Serializable
{
    /**
     * Codes for m_state. Each state query compares for equality, so only one of these can be true
     * at a time.
     */
    private final static int MESSAGE_STATE_TRANSMITTED = 0;
    private final static int MESSAGE_STATE_READ = 1;
    private final static int MESSAGE_STATE_CANCELED = 2;

    public final static int HV_Undefined = -1;
    public final static int HV_ShortAlpha = 0x00;

    /**
     * Min and max are both 0, so HV_ShortAlpha is the only value inside this range.
     */
    public final static int HV_Min = 0x00;
    public final static int HV_Max = 0x00;

    public final static int AC_Undefined = -1;
    public final static int AC_ServerOnly = 0;
    public final static int AC_Emergency = 1;
    public final static int AC_FreeForm = 2;
    public final static int AC_SyncAddress = 3;

    /**
     * Sync addresses run from 3 to 203 inclusive, which is 201 codes. Temporary addresses run from
     * 204 to 255. AC_NewAddress has the same value as AC_MinTempAddress, and AC_SyncAddress the
     * same as AC_MinSyncAddress.
     */
    public final static int AC_MinSyncAddress = 3;
    public final static int AC_MaxSyncAddress = 203;

    public final static int AC_NewAddress = 204;

    public final static int AC_MinTempAddress = 204;
    public final static int AC_MaxTempAddress = 255;

    private static final long serialVersionUID = 1L;

    /**
     * Header version, address code, message code and track interval all start at -1, meaning
     * undefined, until a setter runs. The track interval borrows the message-code constant for
     * that -1.
     */
    protected volatile int m_headerVersion = HV_Undefined;
    protected volatile int m_addressCode = AC_Undefined;
    protected volatile int m_messageCode = InboundMessage.MtShortCode_Undefined;
    protected volatile int m_trackInterval = InboundMessage.MtShortCode_Undefined;
    protected volatile double m_latitude;
    protected volatile double m_longitude;
    protected volatile int m_dateUtcSec;
    protected volatile float m_altitude;
    protected volatile float m_course;
    protected volatile float m_speed;

    /**
     * Defaults to -1. Unlike most fields it is not volatile, so a write on one thread is not
     * guaranteed to be visible to readers on another.
     */
    private long m_identifier = -1;

    private volatile int m_state = MESSAGE_STATE_TRANSMITTED;

    protected volatile String m_text;

    public boolean Transmitted() {
        return hasState(MESSAGE_STATE_TRANSMITTED);
    }

    public boolean Read() {
        return hasState(MESSAGE_STATE_READ);
    }

    public boolean isCanceled() {
        return hasState(MESSAGE_STATE_CANCELED);
    }

    /**
     * Public equality test on any raw state code. It is final, so subclasses cannot change how
     * state is checked.
     */
    public final boolean isInState(int state) { return hasState(state); }

    private boolean hasState(int state) {
        return (m_state == state);
    }

    public int getHeaderVersion()
    {
        return m_headerVersion;
    }
    public void setHeaderVersion(int headerVersion)
    {
        this.m_headerVersion = headerVersion;
    }


    public int getAddressCode()
    {
        return m_addressCode;
    }
    public void setAddressCode(int addressCode)
    {
        this.m_addressCode = addressCode;
    }

    public int getMessageCode()
    {
        return m_messageCode;
    }
    public void setMessageCode(int messageCode)
    {
        this.m_messageCode = messageCode;
    }

    public String getText()
    {
        return m_text;
    }
    public void setText(String text)
    {
        this.m_text = text;
    }

    public int getTrackInterval()
    {
        return m_trackInterval;
    }
    public void setTrackInterval(int trackInterval)
    {
        this.m_trackInterval = trackInterval;
    }

    public double getLatitude()
    {
        return m_latitude;
    }
    public void setLatitude(double latitude)
    {
        this.m_latitude = latitude;
    }

    public double getLongitude()
    {
        return m_longitude;
    }
    public void setLongitude(double longitude)
    {
        this.m_longitude = longitude;
    }

    /**
     * Returns whole UTC seconds as written by setDate or setDateTimeSecsUtc.
     */
    public int getDate()
    {
        return m_dateUtcSec;
    }

    public void setDateTimeSecsUtc(int date) {
        this.m_dateUtcSec = date;
    }

    /**
     * The milliseconds are divided by 1000, which truncates, so 1999 ms gives 1 and -1500 ms gives
     * -1. A result above Integer.MAX_VALUE wraps when cast to int, and a null dateUtc throws
     * NullPointerException.
     */
    public void setDate(Date dateUtc)
    {
        this.m_dateUtcSec = (int)(dateUtc.getTime() / 1000);

    }

    public float getAltitude()
    {
        return m_altitude;
    }
    public void setAltitude(float altitude)
    {
        this.m_altitude = altitude;
    }

    public float getCourse()
    {
        return m_course;
    }
    public void setCourse(float course)
    {
        this.m_course = course;
    }

    public float getSpeed()
    {
        return m_speed;
    }
    public void setSpeed(float speed)
    {
        this.m_speed = speed;
    }



    public long getIdentifier() {
        return m_identifier;
    }

    public void setIdentifier(long identifier) {
        m_identifier = identifier;
    }

    /**
     * Omits header version, track interval, altitude, course, speed, identifier and state.
     */
    @Override
    public String toString() {
        return "Message{" +
                "code=" + m_messageCode +
                ", addressCode=" + m_addressCode +
                ", text='" + m_text + '\'' +
                ", lat=" + m_latitude +
                ", lon=" + m_longitude +
                ", date=" + m_dateUtcSec +
                '}';
    }
}
