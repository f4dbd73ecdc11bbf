package com.callara;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The tracks of one podcast, in order, with the current track and the repeat and shuffle modes.
 * Built by PlaylistBuilder from the podcast's four track arrays (expanding feed entries into
 * their episodes) and kept between runs as JSON by PlaylistLoader.
 */
public class Playlist
{
    /**
     * RepeatMode, ShuffleMode and PlaylistSource are saved by constant name and read back with
     * valueOf, which throws on a name it does not know. Renaming a constant makes files saved
     * earlier fail to load.
     */
    public enum RepeatMode
    {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode
    {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * The only source. A playlist may also have a null source, which is left out of the file and
     * read back as null.
     */
    public enum PlaylistSource
    {
        MANUAL
    }

    public enum AdvanceReason
    {
        /** The listener asked for the next track. */
        MANUAL,
        /** The current track played to its end; under ONE_TRACK it is played again. */
        COMPLETED
    }

    /** Such as "Podcast38343/podcast_playlist_43". */
    public String id;
    public String title;
    /** Assets folder of the bundled tracks. */
    public String folder;
    public String description;
    public String author;
    public String imageUrl;
    public String link;
    public String category;
    public String language;
    public String copyright;
    public PlaylistSource source;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** Full class name of the episode activity that shows this playlist's tracks. */
    public String activityClassName;
    /** Part of the episode activity's class name: the id up to its '/', such as "Podcast38343". */
    public String classNameFragment;

    private final List<AudioItem> items;
    /**
     * -1 means no track is chosen yet. next() from -1 goes to the first track in play order, since
     * positionOf gives -1 and -1 + 1 is 0. setCurrentIndex and the loader do not check the value
     * against size; an index past the end makes getCurrentItem give null.
     */
    private int currentIndex = -1;
    /** Play order (indexes into items) and the shuffle mode it was made for. */
    private int[] order;
    /**
     * Null until the first playOrder call, so that call always builds the order.
     */
    private ShuffleMode orderMode;

    /**
     * One generator shared by all playlists.
     */
    private static final Random random = new Random();

    /**
     * The list is kept as given, not copied. The builder and the loader each pass a list made for
     * this playlist alone.
     */
    private Playlist(String id, List<AudioItem> items)
    {
        this.id = id;
        this.items = items;
        // Derived once here. Setting id later does not update classNameFragment.
        // "Podcast38343/podcast_playlist_43" gives "Podcast38343"; an id without '/' is used
        // whole.
        if (id != null) {
            int slash = id.indexOf('/');
            classNameFragment = (slash < 0) ? id : id.substring(0, slash);
        }
    }

    /**
     * True when any entry of the track-types array is a feed with an address in the files array,
     * so the playlist must be expanded (downloaded) by the playlist manager.
     */
    public static boolean isExpandable(Context context, int typesId, int filesId)
    {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesId);
        String[] files = resources.getStringArray(filesId);
        // Stops at the shorter array; extra entries in the longer one are ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            // A feed entry with an empty address does not make the playlist expandable.
            if (trackType(types[i]) == AudioItem.TrackType.FEED && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    private static AudioItem.TrackType trackType(String name)
    {
        // Trimmed and upper-cased with Locale.US, so " feed" matches FEED whatever the device
        // locale's case rules. An unknown name makes valueOf throw IllegalArgumentException.
        return AudioItem.TrackType.valueOf(name.trim().toUpperCase(Locale.US));
    }

    public int size()
    {
        return items.size();
    }

    /** The item at index, or null when there is none. */
    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The uri of the item at index, or null when there is none. */
    public String getUri(int index)
    {
        AudioItem item = getItem(index);
        return (item == null) ? null : item.uri;
    }

    /** -1 until a track is chosen. */
    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        currentIndex = index;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index)
    {
        return index == currentIndex;
    }

    /** Index of the first item with this uri, or -1. */
    public int indexOfUri(String uri)
    {
        for (int i = 0; i < items.size(); i++) {
            String itemUri = items.get(i).uri;
            // Null-safe: a null uri matches the first item whose uri is null.
            if (itemUri == null ? uri == null : itemUri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Index of the first item that is the same track as item, or -1. */
    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /** Same playlist: the same id. */
    public boolean isSamePlaylist(Playlist other)
    {
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /** The same playlist holding the same tracks in the same order. */
    public boolean isEqualTo(Object other)
    {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Playlist) || !isSamePlaylist((Playlist) other)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        if (playlist.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).isSameAs(playlist.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves to the next track in play order (the shuffled order under SHUFFLE). After the last
     * track it wraps to the first under ALL_TRACKS and otherwise stays. A COMPLETED track under
     * ONE_TRACK stays current. Returns whether there is a track to play.
     */
    public boolean next(AdvanceReason reason)
    {
        // Repeat of one track applies only to a COMPLETED advance, and only when a valid track is
        // current. A MANUAL advance under ONE_TRACK moves on as usual.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        int[] playOrder = playOrder();
        if (playOrder.length == 0) {
            return false;
        }
        // -1 when no track is current or the current index is not in the order. The first entry of
        // the order then plays.
        int position = positionOf(playOrder, currentIndex);
        // With order [2, 0, 1] and currentIndex 0, position is 1 and the next index is 1.
        if (position + 1 < playOrder.length) {
            currentIndex = playOrder[position + 1];
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = playOrder[0];
            return true;
        }
        // Past the last track without ALL_TRACKS, currentIndex stays on the last track.
        return false;
    }

    /**
     * Moves to the previous track in play order. Before the first track it wraps to the last under
     * ALL_TRACKS and otherwise stays. Returns whether the current track changed.
     */
    public boolean previous()
    {
        int[] playOrder = playOrder();
        if (playOrder.length == 0) {
            return false;
        }
        int position = positionOf(playOrder, currentIndex);
        // With no known current track, going back starts at the first track in play order.
        if (position < 0) {
            currentIndex = playOrder[0];
            return true;
        }
        if (position > 0) {
            currentIndex = playOrder[position - 1];
            return true;
        }
        // A single track is not wrapped onto itself, so false still means the current track did
        // not change.
        if (repeatMode == RepeatMode.ALL_TRACKS && playOrder.length > 1) {
            currentIndex = playOrder[playOrder.length - 1];
            return true;
        }
        return false;
    }

    /** The play order, made again when the shuffle mode or the number of items has changed. */
    private int[] playOrder()
    {
        // Switching the mode keeps currentIndex, because it indexes items, not the order. The
        // current track stays and its position is looked up again in the new order.
        if (order == null || order.length != items.size() || orderMode != shuffleMode) {
            order = new int[items.size()];
            for (int i = 0; i < order.length; i++) {
                order[i] = i;
            }
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // Fisher-Yates shuffle: each order is equally likely. Every switch back to SHUFFLE
                // makes a fresh order.
                for (int i = order.length - 1; i > 0; i--) {
                    int j = random.nextInt(i + 1);
                    int swap = order[i];
                    order[i] = order[j];
                    order[j] = swap;
                }
            }
            orderMode = shuffleMode;
        }
        return order;
    }

    private static int positionOf(int[] playOrder, int index)
    {
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Makes a playlist from the four parallel track arrays (files, titles, descriptions, types).
     * A "feed" entry is replaced by the episodes of the RSS feed at its address, downloaded and
     * parsed on the calling thread; cancel() stops this from another thread. build() gives null
     * when a feed could not be read or the builder was cancelled.
     */
    public static class PlaylistBuilder
    {
        /**
         * Compared exactly against the element's namespace URI, so an itunes:duration bound to a
         * different URI is ignored.
         */
        private static final String ITUNES_NAMESPACE = "http://www.itunes.com/dtds/podcast-1.0.dtd";

        public String id;
        public String title;
        public String folder;
        public String description;
        public String author;
        public String imageUrl;
        public String link;
        public String category;
        public String language;
        public String copyright;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** Full class name of the episode activity, such as "com.callara.Podcast38343_Episode". */
        public String itemClassName;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Written on the building thread and read by isPending and isRunning from others, hence
         * volatile. failed is only touched on the building thread.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private boolean failed;
        /**
         * Set while a feed downloads so cancel, on another thread, can disconnect it.
         */
        private volatile HttpURLConnection connection;

        /** For a playlist made from the track arrays of the calling activity. */
        public PlaylistBuilder(Context context)
        {
        }

        public PlaylistBuilder(String id, String title)
        {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder addTracks(Context context, int filesId, int titlesId,
                int descriptionsId, int typesId)
        {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
                    resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types)
        {
            // started is set first, so isPending turns false as soon as adding begins.
            started = true;
            running = true;
            try {
                // Only files bounds the loop; titles, descriptions and types must be at least as
                // long. The loop stops at a cancel or at the first feed that fails, skipping the
                // remaining entries.
                for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                    AudioItem.TrackType type = trackType(types[i]);
                    if (type == AudioItem.TrackType.FEED) {
                        try {
                            // A feed's episodes go in where the feed entry stood, keeping array
                            // order.
                            items.addAll(readFeed(files[i]));
                        } catch (IOException e) {
                            e.printStackTrace();
                            failed = true;
                        } catch (XmlPullParserException e) {
                            e.printStackTrace();
                            failed = true;
                        }
                    } else {
                        // Non-feed entries keep their array text; album, artist and year stay
                        // null.
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type, null,
                                null, null));
                    }
                }
            } finally {
                // Cleared even when an unchecked exception escapes, so isRunning cannot stay true.
                // A second addTracks call appends to the same items.
                running = false;
            }
            return this;
        }

        /** The playlist, or null when a feed could not be read or the builder was cancelled. */
        public Playlist build()
        {
            // Cancelled is checked here as well, so a cancel that arrives after addTracks has
            // finished still gives null.
            if (cancelled || failed) {
                return null;
            }
            // Copied so later addTracks calls do not change a built playlist.
            Playlist playlist = new Playlist(id, new ArrayList<AudioItem>(items));
            playlist.title = title;
            playlist.folder = folder;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.category = category;
            playlist.language = language;
            playlist.copyright = copyright;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = itemClassName;
            return playlist;
        }

        /** Stops adding tracks, closing a feed download that is under way. */
        public void cancel()
        {
            cancelled = true;
            // Read once into a local, since readFeed may clear the field between the null check
            // and the call.
            HttpURLConnection current = connection;
            if (current != null) {
                // Ends a download that is blocked on the network. Whatever that read then throws,
                // build gives null because cancelled is already set.
                current.disconnect();
            }
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        /** Adding tracks now. */
        public boolean isRunning()
        {
            return running;
        }

        /** Not yet adding tracks, nor cancelled. */
        public boolean isPending()
        {
            return !started && !cancelled;
        }

        private List<AudioItem> readFeed(String address) throws IOException, XmlPullParserException
        {
            HttpURLConnection feedConnection = (HttpURLConnection) new URL(address).openConnection();
            // Published before connecting, so a cancel also reaches the connect and the wait for
            // the response.
            connection = feedConnection;
            try {
                // 15 s to connect and 30 s per read. Without them a stalled server could hold the
                // worker thread indefinitely.
                feedConnection.setConnectTimeout(15000);
                feedConnection.setReadTimeout(30000);
                int code = feedConnection.getResponseCode();
                // Any code but 200, a 3xx included, fails the whole build.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + address);
                }
                InputStream in = feedConnection.getInputStream();
                try {
                    return parseFeed(in);
                } finally {
                    in.close();
                }
            } finally {
                // Cleared before disconnecting, so a later cancel leaves this finished connection
                // alone.
                connection = null;
                feedConnection.disconnect();
            }
        }

        /** The feed's items that have an enclosure, as remote tracks. */
        private List<AudioItem> parseFeed(InputStream in) throws IOException, XmlPullParserException
        {
            List<AudioItem> episodes = new ArrayList<AudioItem>();
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces on, plain RSS elements have an empty namespace and itunes:duration
            // arrives as "duration" in the iTunes namespace.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // A null encoding lets the parser take it from the XML declaration.
            parser.setInput(in, null);
            AudioItem episode = null;
            int event = parser.getEventType();
            // Checked once per parser event. A cancel returns the episodes read so far, and build
            // then gives null.
            while (event != XmlPullParser.END_DOCUMENT && !cancelled) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    String namespace = parser.getNamespace();
                    // Fields are only read inside an item, so channel-level title and description
                    // are skipped. A new item start drops an unfinished one.
                    if (namespace.length() == 0 && "item".equals(name)) {
                        episode = new AudioItem(null, null, null, AudioItem.TrackType.REMOTE, null,
                                null, null);
                    } else if (episode != null && namespace.length() == 0) {
                        if ("enclosure".equals(name)) {
                            // With several enclosures in one item, the last url wins.
                            episode.uri = parser.getAttributeValue(null, "url");
                        } else if ("title".equals(name)) {
                            // nextText reads up to and including the element's end tag.
                            episode.title = parser.nextText().trim();
                        } else if ("description".equals(name)) {
                            episode.description = parser.nextText().trim();
                        } else if ("pubDate".equals(name)) {
                            episode.date = parser.nextText().trim();
                        }
                    } else if (episode != null && ITUNES_NAMESPACE.equals(namespace)
                            && "duration".equals(name)) {
                        episode.duration = parseDuration(parser.nextText());
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())
                        && parser.getNamespace().length() == 0) {
                    // Items without an enclosure url have nothing to play and are dropped.
                    if (episode != null && episode.uri != null) {
                        episodes.add(episode);
                    }
                    episode = null;
                }
                event = parser.next();
            }
            return episodes;
        }

        /** Seconds from "h:mm:ss", "mm:ss" or "ss"; 0 when it is not a number. */
        private static int parseDuration(String text)
        {
            int seconds = 0;
            try {
                // Each part shifts the total by 60: "1:02:03" is (1 * 60 + 2) * 60 + 3 = 3723,
                // "12:30" is 750, "45" is 45. Empty text or any non-integer part, such as
                // "1:30.5", gives 0.
                for (String part : text.trim().split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }

    /**
     * Saves a playlist to, and loads one from, a JSON file in the app's files directory, with the
     * time it was saved. Another thread cancels it by setting state to CANCELLED.
     */
    public static class PlaylistLoader
    {
        public enum LoaderState
        {
            IDLE,
            LOADING,
            SAVING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile because another thread sets CANCELLED while load or save runs.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /** When the loaded file was saved, in milliseconds since the epoch. */
        public long timestamp;

        private final Playlist playlist;
        /**
         * Kept between load and getPlaylist; null until a load has parsed the file.
         */
        private JSONObject json;

        /** For loading. */
        public PlaylistLoader()
        {
            this(null);
        }

        /** For saving the given playlist. */
        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its save time; getPlaylist then gives the playlist. Throws
         * FileNotFoundException when there is no such file.
         */
        public void load(Context context, String fileName) throws IOException
        {
            // A loader cancelled beforehand does not open the file, and state stays CANCELLED.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.LOADING;
            try {
                InputStream in = context.openFileInput(fileName);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // Cancel is checked between 8 KB chunks.
                    while ((count = in.read(buffer)) != -1 && state != LoaderState.CANCELLED) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                // Returns before parsing; json stays null, so getPlaylist gives null.
                if (state == LoaderState.CANCELLED) {
                    return;
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a timestamp counts as not a playlist file.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                // JSON errors become IOException, so callers handle a single type.
                throw new IOException("Not a playlist file: " + fileName, e);
            } catch (IOException e) {
                // FileNotFoundException is an IOException and passes through unchanged, which lets
                // the caller tell a missing file apart.
                state = LoaderState.FAILED;
                throw e;
            }
            // Only LOADING becomes DONE, so a cancel that arrived during the parse stays
            // CANCELLED.
            if (state == LoaderState.LOADING) {
                state = LoaderState.DONE;
            }
        }

        /** The playlist read by load, or null when it was not read or the loader was cancelled. */
        public Playlist getPlaylist(Context context)
        {
            if (json == null || state == LoaderState.CANCELLED) {
                return null;
            }
            JSONArray array = json.optJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            // A file without an items array gives an empty playlist.
            for (int i = 0; array != null && i < array.length(); i++) {
                if (state == LoaderState.CANCELLED) {
                    return null;
                }
                JSONObject entry = array.optJSONObject(i);
                String type = entry.optString("type", null);
                AudioItem item = new AudioItem(entry.optString("uri", null),
                        entry.optString("title", null), entry.optString("description", null),
                        type == null ? null : AudioItem.TrackType.valueOf(type),
                        entry.optString("album", null), entry.optString("artist", null),
                        entry.optString("year", null));
                item.date = entry.optString("date", null);
                // A missing duration reads as 0.
                item.duration = entry.optInt("duration");
                items.add(item);
            }
            // classNameFragment is derived from the id by the constructor; it is not stored in the
            // file.
            Playlist loaded = new Playlist(json.optString("id", null), items);
            loaded.title = json.optString("title", null);
            loaded.folder = json.optString("folder", null);
            loaded.description = json.optString("description", null);
            loaded.author = json.optString("author", null);
            loaded.imageUrl = json.optString("imageUrl", null);
            loaded.link = json.optString("link", null);
            loaded.category = json.optString("category", null);
            loaded.language = json.optString("language", null);
            loaded.copyright = json.optString("copyright", null);
            String source = json.optString("source", null);
            loaded.source = (source == null) ? null : PlaylistSource.valueOf(source);
            // Missing modes fall back to OFF and SEQUENTIAL.
            loaded.repeatMode = RepeatMode.valueOf(json.optString("repeatMode",
                    RepeatMode.OFF.name()));
            loaded.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode",
                    ShuffleMode.SEQUENTIAL.name()));
            loaded.activityClassName = json.optString("activityClassName", null);
            loaded.currentIndex = json.optInt("currentIndex", -1);
            return loaded;
        }

        /** Writes the playlist with the current time, replacing the file. */
        public void save(Context context, String fileName) throws IOException
        {
            // Needs a loader made with a playlist.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.SAVING;
            String text;
            try {
                JSONObject out = new JSONObject();
                // The save time is taken when the JSON is built, before the file is written.
                timestamp = System.currentTimeMillis();
                out.put("timestamp", timestamp);
                // org.json drops a key whose value is null, so null fields are left out and
                // getPlaylist reads them back as null.
                out.put("id", playlist.id);
                out.put("title", playlist.title);
                out.put("folder", playlist.folder);
                out.put("description", playlist.description);
                out.put("author", playlist.author);
                out.put("imageUrl", playlist.imageUrl);
                out.put("link", playlist.link);
                out.put("category", playlist.category);
                out.put("language", playlist.language);
                out.put("copyright", playlist.copyright);
                out.put("source", playlist.source == null ? null : playlist.source.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("activityClassName", playlist.activityClassName);
                out.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // A cancel while items are written returns before the file is opened, leaving
                    // it untouched.
                    if (state == LoaderState.CANCELLED) {
                        return;
                    }
                    JSONObject entry = new JSONObject();
                    entry.put("uri", item.uri);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("type", item.type == null ? null : item.type.name());
                    entry.put("album", item.album);
                    entry.put("artist", item.artist);
                    entry.put("year", item.year);
                    entry.put("date", item.date);
                    entry.put("duration", item.duration);
                    array.put(entry);
                }
                out.put("items", array);
                // All text is made before the file is opened, so a JSON error leaves the existing
                // file as it was.
                text = out.toString();
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Cannot write playlist " + playlist.id, e);
            }
            try {
                // Opening truncates any existing file of that name.
                OutputStream stream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    stream.write(text.getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            // Once writing has begun it is not interrupted. A cancel during the write leaves state
            // CANCELLED although the file was written.
            if (state == LoaderState.SAVING) {
                state = LoaderState.DONE;
            }
        }

        public boolean isLoading()
        {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving()
        {
            return state == LoaderState.SAVING;
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed()
        {
            return state == LoaderState.FAILED;
        }
    }
}
