package com.zendevan.inreachcore;

import java.util.Date;
import java.util.List;

public interface SyncDataSource {

    /**
     * These are the values passed as the direction argument of startedInboundMessageSync.
     */
    public static final int SYNC_DIRECTION_INBOUND = 0;
    public static final int SYNC_DIRECTION_OUTBOUND = 1;

    /**
     * @param version version to verify
     * @return True if this data source needs to be sync'ed w/ the device, false otherwise.
     */
    boolean shouldSyncQuickText (long version);

    boolean shouldSyncPresets (long version);

    void replaceQuickTextMessages (List<SyncQuickText> messages, long code);
    
    Date getQuickTextTimestamp(long versionId, int messageType);
    Date getPresetsTimestamp(long versionId);

    long[] getMessagesNeedingStateUpdate ();

    /**
     * Notifies the sync data source that incoming message sync has completed.
     *
     * @param date The latest message date
     * @return True if there are more messages to sync, false otherwise
     */
    boolean completedInboundMessageSync (Date date, Date endDate);
    
    void startedInboundMessageSync( int direction );

    void updateMessageSyncProgress (Date date, Date endDate, int d);

    SyncMessageRange getMessageSyncRange ();

    /**
     * Sets the time and last known sync version of this sync device.
     *
     * @param date    The time of sync of this device was last synced with.
     * @param version Version id this device was last sync'd with.
     */
    void quickTextSynced (long version, long date);

    void presetsSynced (long version, long date);

    void close ();
    /**
     * The handle is a native value held as a long; pair it with the useNativeHandle flag of
     * setRouteState.
     */
    void setNativeHandle( long handle );
    void setSyncContactsDataSource( SyncContactsDataSource sourceObject );
    void getQuickTextMessages( long index, SyncCallbackToNative callback );
    void getPresetMessages( long index, SyncCallbackToNative callback );

    int[] getDeletedWaypoints();
    int[] getUnsyncedWaypoints();
    /**
     * This returns waypoint keys; by analogy with the planned-route sink, check null as well as
     * empty when consuming the result.
     */
    int[] getWaypointsUpdatedSince( Date date );

    void syncedDeletesOfWaypoints( int[] objectKeys );

    /**
     *
     * @param updatedWaypoint The waypoint update
     */
    void createOrUpdateWaypoint( SyncWaypoint updatedWaypoint );

    SyncWaypoint getWaypoint( int objectKey );
    void deleteWaypoints( int[] objectKeys );
    void deleteAllWaypoints ();
    /**
     * Inbound completion carries a version and a time, while outbound completion carries neither.
     */
    void completedInboundWaypointSync( long syncVersionId, Date date );
    void completedOutboundWaypointSync();

    /**
     * Gets the SyncVersionId this data sink was last sync'ed too.
     *
     * @return The version ID as a long value, or 0 if it has not been populated.
     */
    long getLocalSyncVersion ();

    /**
     * Returns the last time the TimeOfLastSync value was set.
     * @return The time of last sync, or null if it has not been populated.
     */
    Date getTimeOfLastWaypointSync();
    void setWaypointIsSending( int objectKey, boolean isSending );
    void setWaypointIsSyncedWithWeb( int objectKey, boolean isSyncedWithWeb, Date modifiedDate );
    long getRemoteSyncVersion ();
    SyncRoute getRouteState ();
    void setRouteState( SyncRoute syncRoute, boolean useNativeHandle );

    void receivedDeviceCommand(SyncDeviceCommand command);
}
