/*
 * Holds a mutable routing state: a timestamp, whether routing is active, the target object's type
 * and id, and whether the route is reversed. The native side passes timestamps as int Unix
 * seconds, which fromUnix turns into Dates, and getTimestampAsUnix converts them back. Instances
 * travel through SyncDataSource.getRouteState and setRouteState.
 */
package com.zendevan.inreachcore;

import java.util.Date;

public class SyncRoute {
    // Map object types to values used in sync code for routing IDs
    public static final int OBJECT_TYPE_PLANNED_ROUTE = 2;
    public static final int OBJECT_TYPE_WAYPOINT = 1;

    private Date m_timestamp;
    private boolean m_isRouting;
    private int m_objType;
    private int m_objId;
    private boolean m_isReversed;

    /**
     * Leaves the timestamp null, both flags false, and the object type and id at 0.
     */
    public SyncRoute () {
    }

    public SyncRoute (int unixSeconds) {
        m_timestamp = fromUnix( unixSeconds );
    }

    public SyncRoute (int unixSeconds, boolean isRouting, int objType, int objId, boolean isReversed) {
        m_timestamp = fromUnix( unixSeconds );
        m_isRouting = isRouting;
        m_objType = objType;
        m_objId = objId;
        m_isReversed = isReversed;
    }

    public SyncRoute (Date date, boolean isRouting, int objType, int objId, boolean isReversed) {
        m_timestamp = date;
        m_isRouting = isRouting;
        m_objType = objType;
        m_objId = objId;
        m_isReversed = isReversed;
    }

    public boolean getIsReversed () {
        return m_isReversed;
    }

    public boolean getIsRouting () {
        return m_isRouting;
    }

    public int getObjectId () {
        return m_objId;
    }

    public int getObjectType () {
        return m_objType;
    }

    public Date getTimestamp () {
        return m_timestamp;
    }

    public int getTimestampAsUnix () {
        // A null timestamp gives 0; otherwise milliseconds are truncated to seconds, so 1500 ms
        // gives 1.
        return ( m_timestamp == null ? 0 : (int) ( m_timestamp.getTime() / 1000 ) );
    }

    public void setIsReversed (boolean value) {
        m_isReversed = value;
    }

    public void setIsRouting (boolean value) {
        m_isRouting = value;
    }

    /**
     * Type and id are set together, so a type change always comes with its matching id.
     */
    public void setObjectInfo (int objType, int objId) {
        m_objType = objType;
        m_objId = objId;
    }

    public void setTimestamp (Date timeStamp) {
        m_timestamp = timeStamp;
    }

    private static Date fromUnix (int unixSeconds) {
        // Unlike SyncPlannedRoute, 0 seconds produces a Date at the epoch rather than null, and
        // negative values are accepted; the cast to long keeps the multiplication from overflowing
        // an int.
        return new Date( (long) unixSeconds * 1000L );
    }
}
