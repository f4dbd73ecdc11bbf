package com.callara;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote media file. Executed with the file's url; the listener gets the
 * tags, or null when they could not be read.
 */
public class StreamInfoTask extends TrackInfoTask<TrackInfo>
{
    private final TrackInfoListener listener;

    public StreamInfoTask(TrackInfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(Object... params)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // This overload takes a network url; the empty map sends no extra headers.
            retriever.setDataSource((String) params[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing more can be released.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        // This runs on the main thread, and info may be null.
        listener.onTrackInfo(info);
    }
}
