package com.callara;

import android.os.AsyncTask;

/**
 * Base of the tasks that fetch what the track info dialog shows: the status of a live stream
 * (Downloader) or the tags of a bundled asset or remote file (AssetInfoTask, StreamInfoTask). The
 * activities keep the running one in a field of this type so the dialog can cancel it. The
 * parameter type is Object, so one execute takes a url or an AssetFileDescriptor.
 */
public abstract class TrackInfoTask<Result> extends AsyncTask<Object, Void, Result>
{
}
