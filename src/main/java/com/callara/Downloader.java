package com.callara;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page of a Shoutcast live stream and parses it into a StreamInfo. Executed
 * with the stream's url; the status page is 7.html on the same server. On failure the listener
 * first gets onError with the url and -1 (page not readable) or -3 (page is no status page), then
 * onStreamInfo with StreamInfo.empty(), so the dialog always closes.
 */
public class Downloader extends TrackInfoTask<StreamInfo>
{
    /**
     * Receives the result of a Downloader, on the main thread.
     */
    public interface DownloadListener
    {
        void onStreamInfo(StreamInfo info);

        void onError(String url, int errorCode);
    }

    private static final int ERROR_UNREADABLE = -1;
    private static final int ERROR_BAD_HTML = -3;
    private static final int TIMEOUT_MILLIS = 15000;

    private final DownloadListener listener;
    private String url;
    private int errorCode;

    public Downloader(DownloadListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(Object... params)
    {
        // The url is kept in a field so that onPostExecute can pass it to onError.
        url = (String) params[0];
        String page;
        try {
            page = readStatusPage(new URL(url));
        } catch (IOException e) {
            errorCode = ERROR_UNREADABLE;
            // A null result makes onPostExecute report errorCode and then hand over
            // StreamInfo.empty().
            return null;
        }
        StreamInfo info = StreamInfo.parse(page);
        // A null from parse means the page was read but is not a status page.
        if (info == null) {
            errorCode = ERROR_BAD_HTML;
        }
        return info;
    }

    @Override
    protected void onPostExecute(StreamInfo info)
    {
        if (info == null) {
            listener.onError(url, errorCode);
            info = StreamInfo.empty();
        }
        listener.onStreamInfo(info);
    }

    private static String readStatusPage(URL stream) throws IOException
    {
        // Scheme, host and port come from the stream url, while path and query are replaced. A url
        // without a port gives -1, which URL takes as the protocol's default port.
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        // Shoutcast serves the page only to browsers; other clients get the stream itself.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        // Without these timeouts, a server that stops answering would keep the task, and so the
        // listener, waiting without end.
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        try {
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                // The page is decoded as UTF-8 whatever charset the server declares.
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
