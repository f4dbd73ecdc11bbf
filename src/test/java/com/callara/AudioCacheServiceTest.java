/*
 * Runs one remote episode through the audio cache from start to end. A local HTTP server serves a
 * short body. The service queues the download, and the FileDownloader request it starts is picked
 * out and run by hand. The test then checks the status broadcasts, the cache state, the stored
 * bytes and the path-to-uri mapping, and finally deletes the file. Background task work runs
 * inline and external storage is reported as mounted for writing, so every step finishes before
 * the next assertion.
 */
package com.callara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.callara.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    @Test
    public void cacheStateFollowsDownloadThroughFileDownloaderAndDelete() throws Exception
    {
        // Port 0 lets the system choose a free port; the port actually bound is read back below to
        // build the uri.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/episode.mp3", exchange -> {
            // This fixed 13-byte text is compared with the cached file's contents after the
            // download.
            byte[] body = "episode audio".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A positive length sends a fixed Content-Length of 13 bytes, so the body ends after
            // this single write.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try
        {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // The background part of each AsyncTask runs at once on the calling thread; whatever
            // it posts still waits on the main looper until idle() drains it.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            AudioCacheService service = Robolectric.setupService(AudioCacheService.class);
            // Collects the STATUS extra of every status-change broadcast, in the order they
            // arrive.
            final List<String> statuses = new ArrayList<>();
            IntentFilter filter = new IntentFilter("com.callara.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent) { statuses.add(intent.getStringExtra("com.callara.extra.STATUS")); }
            }, filter);
            service.setCurrentFile("test_cache");
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/episode.mp3";

            // download returns true at once and only queues the episode, with a foreground
            // notification on the "audio_cache" channel; nothing is fetched yet.
            assertTrue(service.download(uri, false));
            assertEquals(CacheState.QUEUED, service.getStatus(uri));
            assertEquals("audio_cache", shadowOf(service).getLastForegroundNotification().getChannelId());

            // Started services are taken in order until the FileDownloader request appears,
            // skipping any others; if none is left, request is null and the loop throws a
            // NullPointerException.
            Intent request;
            do request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            while (!FileDownloader.class.getName().equals(request.getComponent().getClassName()));
            // The downloader's handler runs directly on this thread, so the file is fetched from
            // the local server before the next line.
            Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(request);
            // Drains what the download posted to the main looper, including the status broadcasts,
            // before the state is checked.
            shadowOf(Looper.getMainLooper()).idle();

            assertTrue(statuses.contains("DOWNLOADING"));
            assertEquals(CacheState.DOWNLOADED, service.getStatus(uri));
            assertTrue(service.isDownloaded(uri));
            File file = new File(service.getFilePath(uri));
            // The cache maps the stored file's path back to the uri it was downloaded from.
            assertEquals(uri, service.getCacheKey(file.getPath()));
            assertEquals("episode audio", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
            // a file already in the cache starts no download, and leaves no download notification
            assertTrue(service.download(uri, false));
            assertNull(shadowOf(service).getLastForegroundNotification());

            // After deletion and a drained looper, the uri no longer counts as downloaded and the
            // file is gone from disk.
            assertTrue(service.deleteDownload(uri));
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(service.isDownloaded(uri));
            assertFalse(file.exists());
        }
        finally
        {
            // Runs in finally so the server stops even when an assertion fails; 0 means it does
            // not wait for open exchanges.
            server.stop(0);
        }
    }
}
