package com.callara;

/**
 * Receives the tags read by an AssetInfoTask or a StreamInfoTask, on the main thread.
 */
public interface TrackInfoListener
{
    /**
     * Called with the tags of the track, or with null when they could not be read.
     */
    void onTrackInfo(TrackInfo info);
}
