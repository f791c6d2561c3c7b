/*
 * Carries a device command and its result as an immutable value: a transaction id, a status code,
 * the device payload and an error message. The payload is always stored as a Base64 string; the
 * byte[] constructor encodes it and getDeviceDataBytes decodes it. Parcelable support writes the
 * four fields in a fixed order, and the private Parcel constructor reads them back in that same
 * order.
 */
package com.zendevan.inreachcore;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

/**
 * Class is used to pass a device command that needs to be sent to the device, as well as a the result
 * after that device has processed the command.
 */
public class SyncDeviceCommand implements Parcelable {
    private final long m_transId;
    private final int m_statusCode;
    // Device data, stored base64 encoded.
    private final String m_base64DeviceData;
    private final String m_errorMsg;

    public SyncDeviceCommand( long transId, int statusCode, String base64DeviceData, String errorMsg ) {
        m_transId = transId;
        m_statusCode = statusCode;
        m_base64DeviceData = base64DeviceData;
        m_errorMsg = errorMsg;
    }

    public SyncDeviceCommand( long transId, int statusCode, byte[] deviceData, String errorMsg ) {
        // NO_WRAP produces a single line with no line breaks; a null array stays null, so
        // getDeviceDataBytes also returns null.
        this( transId, statusCode, deviceData == null ? null : Base64.encodeToString( deviceData, Base64.NO_WRAP ), errorMsg );
    }

    private SyncDeviceCommand( Parcel in ) {
        m_transId = in.readLong();
        m_statusCode = in.readInt();
        m_base64DeviceData = in.readString();
        m_errorMsg = in.readString();
    }

    public static final Creator<SyncDeviceCommand> CREATOR = new Creator<SyncDeviceCommand>() {
        @Override
        public SyncDeviceCommand createFromParcel( Parcel in ) {
            return new SyncDeviceCommand( in );
        }

        @Override
        public SyncDeviceCommand[] newArray( int size ) {
            return new SyncDeviceCommand[size];
        }
    };

    public long getTransactionId() {
        return m_transId;
    }

    public int getStatusCode() {
        return m_statusCode;
    }

    public String getDeviceDataBase64() {
        return m_base64DeviceData;
    }

    public byte[] getDeviceDataBytes() {
        // DEFAULT decoding accepts the no-wrap text written by the constructor and gives back the
        // original bytes; this method decodes again on every call.
        return m_base64DeviceData == null ? null : Base64.decode( m_base64DeviceData, Base64.DEFAULT );
    }

    public String getErrorMessage() {
        return m_errorMsg;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags ) {
        // The write order must match the reads in the Parcel constructor; reordering either side
        // would put values into the wrong fields.
        dest.writeLong( m_transId );
        dest.writeInt( m_statusCode );
        dest.writeString( m_base64DeviceData );
        dest.writeString( m_errorMsg );
    }
}
