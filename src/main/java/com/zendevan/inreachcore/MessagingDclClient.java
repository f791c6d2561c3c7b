/*
 * Adds messaging connection handling to DclClient. An observer receives connection, error and IMEI
 * callbacks, setConnected reports the link state, and getImei returns the IMEI as a long.
 */
package com.zendevan.inreachcore;

public interface MessagingDclClient extends DclClient
{
    public interface MessagingObserver {
        void onConnectionUpdate(boolean connected);
        void onConnectionSucceeded();
        void onConnectionError(int errorCode);

        void onImeiReceived(long imei);
    }


    /**
     * Marker interfaces with no methods. In this document they are only passed on to
     * MessagingDclClientNative's native initialize().
     */
    public interface SyncDataSource {

    }

    public interface WeatherSyncDataSource {

    }

    public interface TrackLogDataSource {

    }

    public interface PlannedRouteDataSource extends PlannedRouteDataSink {

    }

    void setObserver(MessagingObserver observer);
    void setConnected(boolean connected);

    void setDataSender(SendsData dataSender);

    void setChecksumDelegate(ChecksumDelegate checksumDelegate);
    long getImei();
}
