/*
 * Holds a planned route's values for sync between Java and the native layer. The constructor for
 * native values decodes the name from UTF-8 bytes and turns int epoch seconds into Dates, while
 * getCreatedDateAsUnix and getUpdatedDateAsUnix turn the Dates back into ints. The name is never
 * null: every constructor maps null to "". Dates may be null, and null converts to 0 seconds,
 * which the native-value constructor in turn maps back to null.
 */
package com.zendevan.inreachcore;

import java.nio.charset.StandardCharsets;
import java.util.Date;

public class SyncPlannedRoute {
    private String m_name;
    private int m_routeId;
    private int m_trackId;
    private double m_startLat;
    private double m_startLon;
    private Date m_createdDate;
    private Date m_updatedDate;
    private int m_color;
    private int m_borderColor;
    private boolean m_isVisible;

    public SyncPlannedRoute() {
        // Gives empty-name, zero-valued defaults with null dates and the route not visible.
        this( "", 0, 0, 0, 0, null, null, 0, 0, false );
    }


    public SyncPlannedRoute( String name, int routeId, int trackId, double startLat, double startLon, Date createdDate, Date updatedDate, int color, int borderColor, boolean isVisible ) {
        m_name = name == null ? "" : name;
        m_routeId = routeId;
        m_trackId = trackId;
        m_startLat = startLat;
        m_startLon = startLon;
        m_createdDate = createdDate;
        m_updatedDate = updatedDate;
        m_color = color;
        m_borderColor = borderColor;
        m_isVisible = isVisible;
    }


    // This constructor expects the values passed from the native layer, it will decode these values and return a properly populated object.
    public SyncPlannedRoute(byte[] nameBytes, int routeId, int trackId, double startLat, double startLon, int createdDateSeconds, int updatedDateSeconds, int color, int borderColor, boolean isVisible ) {
        // Example: createdDateSeconds 0 produces a null created date, and an empty or null name
        // array produces "".
        this( decodeName( nameBytes ), routeId, trackId, startLat, startLon, epochSecondsToDate( createdDateSeconds ), epochSecondsToDate( updatedDateSeconds ), color, borderColor, isVisible );
    }


    public SyncPlannedRoute( long routeId, long trackId, String name, double startLat, double startLon, int color, int borderColor ) {
        // The long ids are narrowed with a cast, so values outside int range wrap; for example,
        // 4294967301 becomes 5. Dates are null and the route is visible.
        this( name, (int) routeId, (int) trackId, startLat, startLon, null, null, color, borderColor, true );
    }


    private static String decodeName( byte[] data ) {
        // Null and empty arrays both give ""; any other array is decoded as UTF-8.
        return data == null || data.length == 0 ? "" : new String( data, StandardCharsets.UTF_8 );
    }


    private static Date epochSecondsToDate( int epochSeconds ) {
        // Zero or negative seconds give null. The value is widened to long before multiplying,
        // because 2000000000 * 1000 would overflow an int.
        return epochSeconds <= 0 ? null : new Date( (long) epochSeconds * 1000L );
    }


    private static int dateToEpochSeconds( Date date ) {
        // Division truncates the milliseconds; for example, 1500 ms gives 1 second. A null date
        // gives 0.
        return date == null ? 0 : (int) ( date.getTime() / 1000L );
    }


    public int getBorderColor() {
        return m_borderColor;
    }


    public int getColor() {
        return m_color;
    }


    public Date getCreatedDate() {
        return m_createdDate;
    }


    public int getCreatedDateAsUnix() {
        return dateToEpochSeconds( m_createdDate );
    }


    public boolean getIsVisible() {
        return m_isVisible;
    }


    public String getName() {
        return m_name;
    }


    public int getRouteId() {
        return m_routeId;
    }


    public double getStartLatitude() {
        return m_startLat;
    }


    public double getStartLongitude() {
        return m_startLon;
    }


    public int getTrackId() {
        return m_trackId;
    }


    public Date getUpdatedDate() {
        return m_updatedDate;
    }


    public int getUpdatedDateAsUnix() {
        return dateToEpochSeconds( m_updatedDate );
    }
}
