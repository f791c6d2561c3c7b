/*
 * Message subtype that adds an address string and a point-data flag to the fields inherited from
 * Message. It also defines the numeric codes that getMessageCode() can hold for inbound traffic.
 * Because it is Serializable, both its own fields and Message's fields travel through Java
 * serialization.
 */
package com.zendevan.inreachcore;

import java.io.Serializable;

public class InboundMessage extends Message implements Serializable
{
    /**
     * Fixed at 1. Changing it makes instances serialized under the old value fail to deserialize.
     */
    private static final long serialVersionUID = 1L;


    /**
     * Values for the message code. Message starts that field, and the track interval, at -1
     * (MtShortCode_Undefined). The numbering skips 17 and 18.
     */
    public final static int MtShortCode_Undefined = -1;
    public final static int MtShortCode_EmergencyConfirmation = 0;
    public final static int MtShortCode_EmergencyAck = 1;
    public final static int MtShortCode_EmergencyDeclare = 2;
    public final static int MtShortCode_EmergencyCancel = 3;
    public final static int MtShortCode_EmergencyCancelAck = 4;
    public final static int MtShortCode_TrackOn = 5;
    public final static int MtShortCode_TrackOff = 6;
    public final static int MtShortCode_TrackInterval = 7;
    public final static int MtShortCode_LocateRequest = 8;
    public final static int MtShortCode_LocateResponse = 9;
    public final static int MtShortCode_ReferencePoint = 10;
    public final static int MtShortCode_OnDemandCheckIn = 11;
    public final static int MtShortCode_CheckInReminder = 12;
    public final static int MtShortCode_TextMessage = 13;
    public final static int MtShortCode_TextMessageWithGps = 14;
    public final static int MtShortCode_TeamTrackingMessage = 15;
    public final static int MtShortCode_BinaryData = 16;
    public final static int MtShortCode_ServerNotification = 19;
    public final static int MtShortCode_TeamTrackingMessageV2 = 20;
    public final static int MtShortCode_TeamEstablishment = 21;
    public final static int MtShortCode_Weather = 22;

    /**
     * Volatile, so a write on one thread is visible to readers on other threads. None of the Java
     * methods in this class assign it, so it reads false from construction.
     */
    private volatile boolean m_hasPointData;

    private volatile String m_address;


    /**
     * Leaves the address null, hasPointData false and the inherited fields at Message's defaults.
     */
    public InboundMessage()
    {

    }

    public boolean hasPointData()
    {
        return m_hasPointData;
    }

    public String getAddress()
    {
        return m_address;
    }
    public void setAddress(String address) {
        this.m_address = address;
    }


    @Override
    public String toString() {
        return "InboundMessage{" +
                super.toString() +
                ", address='" + m_address + '\'' +
                ", hasPointData=" + m_hasPointData +
                '}';
    }
}
