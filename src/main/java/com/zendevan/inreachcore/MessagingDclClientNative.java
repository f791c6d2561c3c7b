/*
 * JNI-backed MessagingDclClient in which every interface method is native and runs in
 * inreachcorelib, loaded by the static block when the class is initialised. Each constructor
 * passes the four data sources to the native initialize(), which sets up the native side, and
 * finalize() calls destroy() when the garbage collector finalizes the object.
 */
package com.zendevan.inreachcore;

import com.spotify.jni.NativeObject;

public class MessagingDclClientNative extends NativeObject implements MessagingDclClient
{
    static {
        System.loadLibrary("inreachcorelib");
    }

    public native void serviceEventLoop();
    public native long sendData(byte[] data);
    public native void receivedData(byte[] data);

    public native void setFlowControlEnabled(boolean enabled);
    public native void setConnected(boolean connected);
    public native void setObserver(MessagingObserver observer);

    public native long getImei();

    public native void setDataSender(SendsData dataSender);

    public native void setChecksumDelegate(ChecksumDelegate checksumDelegate);

    public MessagingDclClientNative()
    {
        // Passes null for all four data sources.
        this(null, null, null, null);
    }

    public MessagingDclClientNative(SyncDataSource syncDataSource,
                                    WeatherSyncDataSource weatherSyncDataSource,
                                    TrackLogDataSource trackLogDataSource,
                                    PlannedRouteDataSource plannedRouteDataSource)
    {
        initialize(syncDataSource, weatherSyncDataSource, trackLogDataSource, plannedRouteDataSource);
    }

    @Override
    protected void finalize() throws Throwable {
        // Native teardown runs before super.finalize(). When finalize() runs is up to the garbage
        // collector, and it may never run at all.
        destroy();
        super.finalize();
    }

    public native void initialize(SyncDataSource syncDataSource,
                                  WeatherSyncDataSource weatherSyncDataSource,
                                  TrackLogDataSource trackLogDataSource,
                                  PlannedRouteDataSource plannedRouteDataSource);
    public native void destroy();
}
