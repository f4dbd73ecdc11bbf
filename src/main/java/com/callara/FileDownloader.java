/*
 * Handles download requests on the service's worker thread, streaming each response into a ".part"
 * file beside TO_PATH and renaming it to TO_PATH when complete. Broadcasts go out in the order
 * DOWNLOADING, PROGRESS (repeated), then one of DOWNLOADED, CANCELLED or ERROR, each carrying the
 * request's uri, cache file name and path. Cancel intents are recorded in onStartCommand on the
 * main thread, so a running download sees them through cancelRequests. The same cancel intent
 * later reaches onHandleIntent in queue order, where its entry is cleared.
 */
package com.callara;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Downloads one file per intent, one after another, and reports each step in local broadcasts.
// A cancel request applies to the downloads of its uri requested before it.
public class FileDownloader extends IntentService
{
	/**
	 * Maps a uri to the timestamp of its latest cancel request; concurrent because the main thread
	 * writes it while the worker thread reads it.
	 */
	private final Map<String, Long> cancelRequests = new ConcurrentHashMap<>();

	public FileDownloader() { super("FileDownloader"); }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Recorded here, before queuing, because waiting for the cancel's turn in onHandleIntent
		// would let the running download finish first; a later cancel for the same uri overwrites
		// the earlier timestamp.
		if ((intent != null) && "com.callara.FileDownloader.action.CANCEL".equals(intent.getAction()))
			cancelRequests.put(intent.getStringExtra("com.callara.extra.FROM_URI"), intent.getLongExtra("com.callara.extra.TIMESTAMP", 0));
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Example: a download stamped 1000 with a cancel stamped 1200 is cancelled, while a download
	 * stamped 1500 for the same uri proceeds.
	 */
	private boolean isCancelled(String fromUri, long timestamp)
	{
		final Long cancelTime = cancelRequests.get(fromUri);
		return (cancelTime != null) && (cancelTime >= timestamp);
	}

	private Intent newBroadcast(String what, Intent request)
	{
		final Intent intent = new Intent("com.callara.FileDownloader.broadcast." + what);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.callara.extra.FROM_URI", request.getStringExtra("com.callara.extra.FROM_URI"));
		intent.putExtra("com.callara.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.callara.extra.AUDIO_CACHE_FILENAME"));
		intent.putExtra("com.callara.extra.TO_PATH", request.getStringExtra("com.callara.extra.TO_PATH"));
		return intent;
	}

	private void send(Intent intent) { LocalBroadcastManager.getInstance(this).sendBroadcast(intent); }

	@Override
	protected void onHandleIntent(Intent request)
	{
		final String fromUri = request.getStringExtra("com.callara.extra.FROM_URI");
		final long timestamp = request.getLongExtra("com.callara.extra.TIMESTAMP", 0);
		if ("com.callara.FileDownloader.action.CANCEL".equals(request.getAction()))
		{
			// Removes the entry only while it still holds this cancel's timestamp, so a newer
			// cancel recorded meanwhile stays in effect; every download queued before this cancel
			// has already been handled by now.
			cancelRequests.remove(fromUri, timestamp);
			return;
		}

		final String toPath = request.getStringExtra("com.callara.extra.TO_PATH");
		// Checked before connecting, so a download cancelled while still queued reports CANCELLED
		// without any network access.
		if (isCancelled(fromUri, timestamp))
		{
			send(newBroadcast("CANCELLED", request));
			return;
		}

		final File target = new File(toPath);
		final File partFile = new File(toPath + ".part");
		HttpURLConnection connection = null;
		try
		{
			send(newBroadcast("DOWNLOADING", request));
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			final String accept = request.getStringExtra("com.callara.extra.ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);

			final int code = connection.getResponseCode();
			final String mimeType = connection.getContentType();
			final ArrayList<String> unacceptable = request.getStringArrayListExtra("com.callara.extra.UNACCEPTABLE_MIME_TYPES");
			// A 404, or a content type whose part before ';' is listed as unacceptable, gives the
			// not-found error; "text/html; charset=UTF-8" is compared as "text/html".
			if ((code == HttpURLConnection.HTTP_NOT_FOUND) ||
			    ((mimeType != null) && (unacceptable != null) && unacceptable.contains(mimeType.split(";")[0].trim())))
				throw new IOException(getString(R.string.file_not_found_on_server));
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException(code + " " + connection.getResponseMessage());

			// -1 when the server sends no length; it is passed on unchanged in PROGRESS.
			final long totalBytes = connection.getContentLength();
			long bytes = 0;
			long lastProgressTime = 0;
			try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(partFile))
			{
				final byte[] buffer = new byte[16384];
				int count;
				while ((count = input.read(buffer)) >= 0)
				{
					// Checked before each write, so cancelling stops within one 16384-byte buffer.
					if (isCancelled(fromUri, timestamp))
						break;
					output.write(buffer, 0, count);
					bytes += count;
					// lastProgressTime starts at 0, so the first chunk always sends progress and
					// later ones at most every 500 ms; the last bytes may never appear in a
					// PROGRESS broadcast.
					if (System.currentTimeMillis() - lastProgressTime >= 500)
					{
						lastProgressTime = System.currentTimeMillis();
						final Intent progress = newBroadcast("PROGRESS", request);
						progress.putExtra("com.callara.extra.PROGRESS_BYTES", bytes);
						progress.putExtra("com.callara.extra.TOTAL_BYTES", totalBytes);
						send(progress);
					}
				}
			}

			// Rechecked after the streams close because both the break and the normal end of the
			// stream arrive here.
			if (isCancelled(fromUri, timestamp))
			{
				partFile.delete();
				send(newBroadcast("CANCELLED", request));
			}
			else if (partFile.renameTo(target))
			{
				final Intent downloaded = newBroadcast("DOWNLOADED", request);
				downloaded.putExtra("com.callara.extra.AUTOPLAY", request.getBooleanExtra("com.callara.extra.AUTOPLAY", false));
				downloaded.putExtra("com.callara.extra.AUTOPLAY_INTENT", (PendingIntent) request.getParcelableExtra("com.callara.extra.AUTOPLAY_INTENT"));
				send(downloaded);
			}
			else throw new IOException(getString(R.string.error_unable_to_access_cache));
		}
		catch (IOException | RuntimeException error)
		{
			// Any failure deletes the partial file; the broadcast message is the exception's
			// message and may be null.
			partFile.delete();
			final Intent intent = newBroadcast("ERROR", request);
			intent.putExtra("com.callara.extra.ERROR_MESSAGE", error.getMessage());
			send(intent);
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}
}
