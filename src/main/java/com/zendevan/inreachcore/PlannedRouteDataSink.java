package com.zendevan.inreachcore;

import java.util.Date;

/**
 * Implemented by the app and passed to StateMachine_1_5.initNativeLayer. The sync code calls into
 * it, so the methods run at the sync code's pace, not the app's.
 */
public interface PlannedRouteDataSink {

    /**
     * Gets the SyncVersionId this data sink was last sync'ed too.
     *
     * @return The version ID as a long value, or 0 if it has not been populated.
     */
    long getSyncVersion();

    /**
     * Returns the last time the TimeOfLastSync value was set.
     * @return The time of last sync, or null if it has not been populated.
     */
    Date getTimeOfLastSync();

    Date getModificationTime();

    /**
     * Keys are the same int object keys used by getDeletedRoutes, getKeysOfRoutesUpdatedSince and
     * deleteRoute.
     */
    SyncPlannedRoute getRouteWithKey( int objectKey );

    /**
     * Return an array of remote objects keys that that have been deleted from the provided data sink.
     *
     * @return An array of int values representing all the keys for the deleted planned routes. If there were no
     * objects deleted then null should be returned.
     */
    int[] getDeletedRoutes();

    /**
     * Returns a list of objects keys that have been updated since the provided time.
     *
     * @param date a time to base the sync from, this should be return all objects that have been updated since this time.
     * @return An array of int values representing all the keys for the updated planned routes. If there are no
     * objects updated then null should be returned.
     */
    int[] getKeysOfRoutesUpdatedSince( Date date );

    /**
     * Sends a set of values that have been deleted since last sync.
     * @param routeIds an array of primary keys of routes that have been sync'ed w/.
     */
    void syncedDeletesOfRoutes( int[] routeIds );

    /**
     * Creates or updates a route with the given route data.
     * @param routeUpdate route update data received by the state machine
     */
    void createOrUpdateRoute( SyncPlannedRoute routeUpdate );

    void deleteRoute( int objectKey );

    /**
     * This clears every route regardless of sync state; per-key removal goes through deleteRoute.
     */
    void deleteAllRoutes();

    /**
     * Called by the sync code when a sync has been completed.
     *
     * @param syncVersionId The version ID the user is now synced to.
     * @param date The time this data sink is now in sync with.
     */
    void completedRouteSync( long syncVersionId, Date date );
}
