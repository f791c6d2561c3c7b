package com.zendevan.inreachcore;

/**
 * Callbacks from the native track manager. The no-argument onTrackUpdated covers the active track,
 * and the int form covers a historical track by its old index. Both request methods take a block
 * from 0 to 3 and report whether anything was sent.
 */
public interface INativeTrackManagerDelegate {
    /**
     * Called when the native track manager has updated active track information.  Can be called
     * after a complete track update, when the track index changes, or when the client
     * calls receivedData().
     */
    void onTrackUpdated();

    /**
     * Called when the native track manager updates an historical track (or when the active track
     * data is invalidated).  trackId gives the old index of the track being updated.
     * @param trackId old index of the track being updated
     */
    void onTrackUpdated(int trackId);


    /**
     * Called when the client should request a track block because the native track is missing or
     * damaged.
     * @param trackBlock 0-3
     * @param trackId hint containing the old index of the track
     * @param retryCount retry attempt for this block.
     * @return true if the track block request was sent, false if previously satisfied or failed
     */
    boolean requestTrackBlock(int trackBlock, int trackId, int retryCount);

    /**
     * Called when the client should send a block update.  Called when blocks of non-historical
     * tracks change.
     * @param trackBlock 0-3
     * @param trackId hint containing the old index of the track
     * @param retryCount retry attempt for this block.
     * @return true if the block update was sent, false otherwise
     */
    boolean requestUpdateForTransientBlock(int trackBlock, int trackId, int retryCount);
}
