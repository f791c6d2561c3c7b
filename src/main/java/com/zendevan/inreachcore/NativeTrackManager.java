package com.zendevan.inreachcore;

import java.util.Date;

/**
 * Java wrapper for the native track manager.
 */
public abstract class NativeTrackManager {

    /**
     * Initializes the track manager instance.
     * @param rootPath A path to where the track manager should store its data.
     * @param delegate A delegate that the track manager calls to.
     */
    public static native void init ( String rootPath, INativeTrackManagerDelegate delegate );

    /**
     * Destroys the current instance of the track manager, after an explicit call to destroy the
     * track manager can re-init. Consider this function a release function.
     */
    public static native  void destroy ();

    /**
     *
     * @return The start time of the last track block of the given track
     */
    public static native Date getStartTimeOfLastTrackBlock ( int trackId );

    /**
     * Takes the box edges in the same north, west, south, east order as getNativeTrackLines and
     * getTrackLineData. All four are plain doubles, so a swapped argument still compiles and only
     * shows up as a wrong area.
     */
    public static native  void sendRequestForUpdatedTrackLineData ( int trackId, double northMinLat, double westMinLon, double southMaxLat, double eastMaxLon );

    /**
     * trackFilterSize is passed separately from the array. The Java side does not check it against
     * trackFilter.length, so callers must keep the two consistent.
     */
    public static native long getNativeTrackLines (int[] trackFilter, int trackFilterSize, double northMinLat, double westMinLon, double southMaxLat, double eastMaxLon, double pixelSize );
    /**
     * @return A reference to the current source of track data.
     */
    public static native long getTrackLogDataSink ();

    /**
     *
     * @return measure of length associated with associated track identifier
     */
    public static native double getTrackLengthKm ( int trackId );

    /**
     *
     * @param trackId identifier of the requested track
     * @return True if track is marked complete, false otherwise.
     *
     */
    public static native boolean isTrackComplete ( int trackId );

    /**
     * Parses the provided trackCSVBlocks string into their associated block objects.
     * @param trackCSVBlocks String of tab delimited blocks, blocks are in CSV format without header.
     * @return True if the blocks were inserted, false otherwise.
     */
    public static native boolean insertTracksFromCSV ( String trackCSVBlocks );

    public static native  double [] getFirstTrackPoint(int trackId);

    /**
     * This overload takes no block id and no bounds. The overload below narrows the result to one
     * block and one viewport.
     */
    public static native TrackLineData getTrackLineData (int trackId);


    /**
     * Retrieve a list of time-ordered indices bounding track points which are to be rendered.
     * @param trackId identifier of the requested track
     * @param northMinLat Minimum latitude of the requested viewport
     * @param westMinLon Minimum longitude of the requested viewport
     * @param southMaxLat Maximum latitude of the requested viewport
     * @param eastMaxLon Maximum longitude of the requested viewport
     * @return TrackLineData instance containing requested information
     */
    public static native TrackLineData getTrackLineData ( int trackId, int trackBlockId, double northMinLat, double westMinLon, double southMaxLat, double eastMaxLon );
    /**
     * Request latitude and longitude bounds for the requested track.
     * @param trackId Identifier of the requested track
     * @return Array of double values to where [ minLat, minLon, maxLat, maxLon ]
     */
    public static native double[] getTrackMbr ( int trackId );

    /**
     * This overload takes several track ids in one native call instead of one call per track.
     */
    public static native double[] getTrackMbr ( int[] trackIds );

    public static native double[] getTrackMbrLastSegement ( int trackId );

    /**
     * Request CSV blocks for the given inclusive range.
     * @param lowerBlockId Lower index of the requested range
     * @param upperBlockId Upper index of the requested range
     * @return An array of CSV blocks
     */
    public static native String[] getCSVBlocks ( int lowerBlockId, long upperBlockId );

    /**
     * Deletes the track data associated with the provided identifier
     * @param trackId Identifier of the requested set of tracks
     */
    public static native  void deleteTrack ( int trackId );

    /**
     * Inform the TrackManager to create a new checkpoint block.
     */
    public static native  void checkpoint();

    /**
     * This is private and is reached only from the static initializer below, so it runs once per
     * class load.
     */
    private static native boolean initNativeLayer();

    // Load the native library and initialize the native layer when the class is loaded.
    static {
        // The library must be loaded before any native method here is called, or the call fails
        // with UnsatisfiedLinkError.
        System.loadLibrary ("inreachcorelib");


        // Throwing from a static initializer fails class loading with ExceptionInInitializerError.
        // Every later use of this class then fails with NoClassDefFoundError instead of reaching
        // native code half-initialized.
        if (!initNativeLayer()) {
            throw new RuntimeException ("Failed to initialize NativeTrackManager.");
        }
    }
}
