/*
 * Holds one waypoint as a mutable record: an id, a name, a position, a symbol index, created and
 * updated times, and two sync flags. Both times are kept as int seconds since the epoch. The
 * Date-based constructor and setters convert through toUnix, and the Date getters convert back
 * through fromUnix. The AsUnix and FromUnix variants read and write the raw seconds directly. A
 * null Date is stored as 0, so it reads back as the epoch.
 */
package com.zendevan.inreachcore;

import java.util.Date;

public class SyncWaypoint {
    
    // MARK: - Members
    
    private int m_id;
    private String m_name;
    private double m_latitude;
    private double m_longitude;
    private int m_symbolIndex;
    // Dates are stored as seconds since the unix epoch.
    private int m_createdDate;
    private int m_updatedDate;
    private boolean m_isSending;
    private boolean m_isSyncedWeb;
    
    // MARK: - Public Initializers

    public SyncWaypoint(int id) {
        // Only the id is set here. The name stays null, the coordinates and symbol index stay 0,
        // both dates stay 0 (the epoch), and both flags stay false.
        m_id = id;
    }

    public SyncWaypoint(int id, String name, double latitude, double longitude, int symbolIndex, int createdDate, int updatedDate, boolean isSending, boolean isSyncedWeb) {
        m_id = id;
        m_name = name;
        m_latitude = latitude;
        m_longitude = longitude;
        m_symbolIndex = symbolIndex;
        m_createdDate = createdDate;
        m_updatedDate = updatedDate;
        m_isSending = isSending;
        m_isSyncedWeb = isSyncedWeb;
    }
    
    // Dates are converted to unix dates for internal use.
    public SyncWaypoint(int id, String name, double latitude, double longitude, int symbolIndex, Date createdDate, Date updatedDate, boolean isSending, boolean isSyncedWeb) {
        // Both dates are converted by toUnix before delegating, so a null date becomes 0 seconds.
        this(id, name, latitude, longitude, symbolIndex, toUnix(createdDate), toUnix(updatedDate), isSending, isSyncedWeb);
    }
    
    // MARK: - Public Accessors
    
    public Date getCreatedDate() {
        // Each call builds a new Date from the stored seconds, so changing the returned object
        // does not change this waypoint.
        return fromUnix(m_createdDate);
    }
    
    public int getCreatedDateAsUnix() {
        return m_createdDate;
    }
    
    public int getId() {
        return m_id;
    }
    
    public boolean getIsSending() {
        return m_isSending;
    }
    
    public boolean getIsSyncedWithWeb() {
        return m_isSyncedWeb;
    }
    
    public double getLatitude() {
        return m_latitude;
    }
    
    public double getLongitude() {
        return m_longitude;
    }
    
    public String getName() {
        return m_name;
    }
    
    public int getSymbolIndex() {
        return m_symbolIndex;
    }
    
    public Date getUpdatedDate() {
        return fromUnix(m_updatedDate);
    }
    
    public int getUpdatedDateAsUnix() {
        return m_updatedDate;
    }
    
    // MARK: - Public Mutators

    public void setCreatedDate(Date createdDate) {
        m_createdDate = toUnix(createdDate);
    }
    
    public void setCreatedDateFromUnix(int createdDate) {
        m_createdDate = createdDate;
    }
    
    public void setId(int id) {
        m_id = id;
    }
    
    public void setIsSending(boolean isSending) {
        m_isSending = isSending;
    }
    
    public void setIsSyncedWithWeb(boolean isSyncedWithWeb) {
        m_isSyncedWeb = isSyncedWithWeb;
    }
    
    public void setLatitude(double latitude) {
        m_latitude = latitude;
    }
    
    public void setLongitude(double longitude) {
        m_longitude = longitude;
    }
    
    public void setName(String name) {
        m_name = name;
    }
    
    public void setSymbolIndex(int symbolIndex) {
        m_symbolIndex = symbolIndex;
    }
    
    public void setUpdatedDate(Date updatedDate) {
        m_updatedDate = toUnix(updatedDate);
    }
    
    public void setUpdatedDateFromUnix(int updatedDate) {
        m_updatedDate = updatedDate;
    }
    
    // MARK: - Private

    private static Date fromUnix(int unixDate) {
        // The value is widened to long before multiplying because the product would overflow int.
        // For example, 1,700,000,000 seconds gives 1,700,000,000,000 milliseconds.
        return new Date((long)unixDate * 1000);
    }

    private static int toUnix(Date date) {
        if (date == null) {
            // Null is stored as 0, which getCreatedDate and getUpdatedDate later turn into the
            // epoch Date.
            return 0;
        } else {
            // Integer division drops the sub-second part. For example, 1,999 ms becomes 1 second,
            // and -1,500 ms truncates toward zero to -1.
            return (int)(date.getTime() / 1000);
        }
    }
}
