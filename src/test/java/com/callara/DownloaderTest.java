/*
 * Runs Downloader against a local HTTP server and checks the listener callbacks it gets. The
 * server binds to a free port and, on each request to /7.html, answers with whatever `page` holds
 * at that moment. The tests pass the stream URL rather than /7.html, so the success case only
 * passes if the downloader requests /7.html on that host. Each callback writes into the fields
 * below, which the assertions then read.
 */
package com.callara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest implements Downloader.DownloadListener
{
    /**
     * Bound to a fresh port before each test and stopped after it, so no test sees another's
     * server.
     */
    private HttpServer server;
    private String page;
    private StreamInfo info;
    private String errorUrl;
    private int errorCode;

    @Before
    public void startServer() throws IOException
    {
        // Port 0 lets the system pick a free port; streamUrl() reads the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                // `page` is read per request, so a test must set it before calling download().
                byte[] body = page.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    @After
    public void stopServer()
    {
        server.stop(0);
    }

    @Override
    public void onStreamInfo(StreamInfo info)
    {
        this.info = info;
    }

    @Override
    public void onError(String url, int errorCode)
    {
        errorUrl = url;
        this.errorCode = errorCode;
    }

    /**
     * Built from the bound port, so it is only valid while the server is bound.
     */
    private String streamUrl()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    private void download(String url) throws Exception
    {
        Downloader downloader = new Downloader(this);
        downloader.execute(url);
        // get() blocks until the background work ends; idling the main looper then runs what was
        // posted to the main thread, where the callbacks are expected.
        downloader.get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void parsesTheStatusPageOfTheStreamsServer() throws Exception
    {
        // The six leading numbers map in order to current, status, peak, max, unique and bitrate.
        // The title keeps its own comma and has `&amp;` turned into `&`.
        page = "<html><body>12,1,40,100,9,128,Artist - Song, Live &amp; Loud</body></html>";
        download(streamUrl());
        assertNull(errorUrl);
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, Live & Loud", info.getSongTitle());
    }

    @Test
    public void reportsAPageThatIsNoStatusPageAsBadHtml() throws Exception
    {
        page = "<html><body>Not found</body></html>";
        download(streamUrl());
        // A page without the comma-separated fields must give code -3, the stream URL and the
        // shared empty StreamInfo.
        assertEquals(-3, errorCode);
        assertEquals(streamUrl(), errorUrl);
        assertSame(StreamInfo.empty(), info);
    }

    @Test
    public void reportsAnUnreachableServerAsUnreadable() throws Exception
    {
        // The URL is taken while the server is still bound; after stop(0) nothing listens, so the
        // request fails.
        String url = streamUrl();
        server.stop(0);
        download(url);
        assertEquals(-1, errorCode);
        assertEquals(url, errorUrl);
        assertSame(StreamInfo.empty(), info);
    }
}
