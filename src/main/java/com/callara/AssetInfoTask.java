package com.callara;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track bundled in the app's assets. Executed with the AssetFileDescriptor
 * of the track, which it closes when done; the listener gets the tags, or null when the file has
 * none that can be read.
 */
public class AssetInfoTask extends TrackInfoTask<TrackInfo>
{
    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(Object... params)
    {
        // The first parameter must be the track's descriptor.
        AssetFileDescriptor asset = (AssetFileDescriptor) params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Runs on every path, including the null result, so neither the retriever nor the
                // descriptor is left open.
                retriever.release();
                asset.close();
            } catch (IOException e) {
                // Nothing more can be released.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        // The listener gets null as well as real tags and must handle both.
        listener.onTrackInfo(info);
    }
}
