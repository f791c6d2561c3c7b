/*
 * Java front for a native firmware-update client: each method except sendData is a JNI call into
 * inreachcorelib. The static block loads that library once, when the class is initialised. The
 * constructor sets up the native side through initialize(), and finalize() releases it through
 * destroy().
 */
package com.zendevan.inreachcore;

import com.spotify.jni.NativeObject;

public class FirmwareUpdateDclClientNative extends NativeObject implements FirmwareUpdateDclClient
{
    static {
        System.loadLibrary("inreachcorelib");
    }

    public native void serviceEventLoop();

    public native void reset();

    public long sendData(byte[] data)
    {
        // Implemented in Java rather than native: it returns the array length, or 0 when data is
        // null, and makes no native call.
        return data == null ? 0 : data.length;
    }

    public native void receivedData(byte[] data);

    public native void setDataSender(SendsData dataSender);

    public native void setFlowControlEnabled(boolean enabled);

    public native void setProgressObserver(FwUpdateProgressObserver progressObserver);

    public native void setDataSource(FwUpdateDataSource dataSource);

    public native void cancelUpdate();

    public native void setChecksumDelegate(ChecksumDelegate checksumDelegate);

    public FirmwareUpdateDclClientNative()
    {
        initialize();
    }

    @Override
    protected void finalize() throws Throwable {
        // Runs when the garbage collector finalizes the object, and only if it does. destroy()
        // comes before super.finalize().
        destroy();
        super.finalize();
    }

    public native void initialize();
    public native void destroy();
}
