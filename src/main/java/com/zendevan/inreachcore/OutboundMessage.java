/*
 * Represents a message queued for sending, adding to the fields it inherits from Message two
 * recipient lists, a GPS fix level and a low-battery flag. Recipients can be given as free-text
 * strings, split from one delimited string, or as integer indices, and getAddressCount adds the
 * two lists together. The static helpers classify message and address codes by inclusive numeric
 * ranges. isValidMessage combines the inherited header version, track interval, text and address
 * code to reject a track-logging message that also carries text or a free-form address.
 */
package com.zendevan.inreachcore;

import java.io.Serializable;
import java.util.ArrayList;

public class OutboundMessage extends Message implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final int MAX_PAYLOAD_BYTES = 160;

    public static final int MoShortCode_Undefined = -1;
    public static final int MoShortCode_PositionReport = 0x00;
    public static final int MoShortCode_Reserved = 0x01;
    public static final int MoShortCode_LocateResponse = 0x02;
    public static final int MoShortCode_FreeTextMessage = 0x03;
    public static final int MoShortCode_SOSDeclared = 0x04;
    public static final int MoShortCode_Unused0 = 0x05;
    public static final int MoShortCode_SOSConfirmed = 0x06;
    public static final int MoShortCode_SOSCancel = 0x07;
    public static final int MoShortCode_ReferencePoint = 0x08;
    public static final int MoShortCode_CheckIn = 0x09;
    public static final int MoShortCode_TrackStart = 0x0A;
    public static final int MoShortCode_TrackInterval = 0x0B;
    public static final int MoShortCode_TrackStop = 0x0C;
    public static final int MoShortCode_UnknownIndex = 0x0D;
    public static final int MoShortCode_PuckMessage1 = 0x0E;
    public static final int MoShortCode_PuckMessage2 = 0x0F;
    public static final int MoShortCode_PuckMessage3 = 0x10;
    public static final int MoShortCode_SharedMap = 0x11;
    public static final int MoShortCode_HeavyWeight = 0x12;
    public static final int MoShortCode_BinaryFileTransfer = 0x13;
    public static final int MoShortCode_BinaryData = 0x14;
    public static final int MoShortCode_Activation = 0x15;
    public static final int MoShortCode_MailCheck = 0x16;
    public static final int MoShortCode_DatabaseAck = 0x17;
    public static final int MoShortCode_Waypoint = 0x18;
    public static final int MoShortCode_CreateActivity = 0x19;
    public static final int MoShortCode_Weather = 0x1A;
    public static final int MoShortCode_TrackBurst = 0x40;

    /**
     * Quick-text codes form the inclusive range 0x1E to 0x31, which is 20 codes; both ends count
     * as quick text.
     */
    public static final int MoShortCode_MinQuickTextCode = 0x1E;
    public static final int MoShortCode_MaxQuickTextCode = 0x31;

    /**
     * Fix levels run upward from FIX_None to FIX_3DPlus; setGpsFix stores any int without checking
     * it against this range.
     */
    public static final int FIX_None = 0;
    public static final int FIX_2D = 1;
    public static final int FIX_3D = 2;
    public static final int FIX_3DPlus = 3;

    /**
     * Index recipients and string recipients are kept in separate lists but are counted together
     * by getAddressCount.
     */
    private ArrayList<Integer> m_addressIndices = new ArrayList<Integer>();
    private ArrayList<String> m_addresses = new ArrayList<String>();
    /**
     * Volatile, so a value written by one thread is seen by a reader on another without locking;
     * the address lists have no such guarantee.
     */
    private volatile int m_gpsFix = FIX_None;
    private volatile boolean m_batteryLow;

    public OutboundMessage() {
        m_headerVersion = 0;
    }

    /**
     * Example: 0x1E and 0x31 return true, while 0x1D and 0x32 return false.
     */
    public static boolean isQuickTextMessageCode( int messageCode ) {
        return MoShortCode_MinQuickTextCode <= messageCode && messageCode <= MoShortCode_MaxQuickTextCode;
    }

    /**
     * Checks if the given device address is in the range of device addresses reserved for temporary addresses.
     *
     * @param address The address to verify
     * @return True if the address is a temporary address.
     */
    public static boolean isTemporaryAddressCode( int address ) {
        // Both bounds are inclusive and come from the inherited address-code constants.
        return address >= AC_MinTempAddress && address <= AC_MaxTempAddress;
    }

    public void addAddress( String address ) {
        m_addresses.add( address );
    }

    public void addAddresses( String addresses ) {
        if ( addresses == null ) {
            return;
        }
        String[] addressArray = addresses.split( "[,;]" );
        for ( String address : addressArray ) {
            address = address.trim();
            if ( !address.isEmpty() ) {
                addAddress( address );
            }
        }
    }

    public void addAddressIndex( int index ) {
        m_addressIndices.add( index );
    }

    public int getAddressCount() {
        // A recipient added both as a string and as an index is counted twice.
        return m_addresses.size() + m_addressIndices.size();
    }

    /**
     * Returns the list object itself, so a caller that changes it changes this message's
     * recipients.
     */
    public ArrayList<Integer> getAddressIndices() {
        return m_addressIndices;
    }

    public ArrayList<String> getAddresses() {
        return m_addresses;
    }

    public int getGpsFix() {
        return m_gpsFix;
    }

    public void setGpsFix( int gpsFix ) {
        m_gpsFix = gpsFix;
    }

    public boolean isBatteryLow() {
        return m_batteryLow;
    }

    public void setBatteryLow( boolean batteryLow ) {
        m_batteryLow = batteryLow;
    }

    public boolean hasText() {
        // Both null and empty text count as having no text.
        return m_text != null && m_text.length() > 0;
    }

    public boolean hasTrackInterval() {
        // Only -1 means no interval; any other value, including 0, counts as a tracking message.
        return m_trackInterval != -1;
    }

    public boolean isPresetMessage() {
        return m_messageCode == MoShortCode_PuckMessage1 || m_messageCode == MoShortCode_PuckMessage2 || m_messageCode == MoShortCode_PuckMessage3;
    }

    public boolean isValidMessage() {
        // The header check runs first, so an undefined header fails even when no track interval is
        // set.
        if ( m_headerVersion == HV_Undefined ) {
            return false; // Bad message
        }
        if ( !hasTrackInterval() ) {
            return true;    // Non-tracking message
        }
        // Example: a message with a track interval and the text "hi" returns false, as does one
        // with a track interval and a free-form address code.
        if ( hasText() || m_addressCode == AC_FreeForm ) {
            return false;   // Can't send a text message when just logging track points.
        }

        return true;
    }

    public void removeAllAddressIndices() {
        m_addressIndices.clear();
    }

    public void removeAllAddresses() {
        m_addresses.clear();
    }

    @Override
    public String toString() {
        return "OutboundMessage{" +
                super.toString() +
                ", addresses=" + m_addresses +
                ", addressIndices=" + m_addressIndices +
                ", gpsFix=" + m_gpsFix +
                ", batteryLow=" + m_batteryLow +
                '}';
    }
}
