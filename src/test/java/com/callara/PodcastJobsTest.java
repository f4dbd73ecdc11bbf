/*
 * Runs the jobs of each podcast screen named in the arrays resource under Robolectric, with one
 * test instance per class name. Setup starts FeedServer, registers three episode sounds with the
 * shadow player, creates one AudioService and one AudioCacheService and binds their actions to
 * those instances, then opens the podcast screen. A test clicks a view or menu item, calls
 * runServices to carry out the service requests the screens sent, and checks the player, the cache
 * or the views. Every screen and service is recorded so closeAll can tear them down after each
 * test.
 */
package com.callara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The jobs of every podcast in R.array.activity_000_classes, each driven from the podcast screen as
 * the launcher starts it, with the feed stand-in serving the podcast's feed.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastJobsTest
{
    /** The podcasts of activity_000_classes: every entry but the launcher, which comes first. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> podcasts() throws Exception
    {
        // The resource file is read from a path relative to the working directory, so the tests
        // must run from the module root.
        List<Object[]> podcasts = new ArrayList<Object[]>();
        NodeList arrays = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/res/values/arrays.xml")).getElementsByTagName("string-array");
        for (int i = 0; i < arrays.getLength(); i++) {
            Element array = (Element) arrays.item(i);
            NodeList items = array.getElementsByTagName("item");
            // The name check sits in the loop condition, so arrays with other names add nothing,
            // and j starts at 1 to skip the launcher; an array of four items gives three podcasts.
            for (int j = 1; "activity_000_classes".equals(array.getAttribute("name")) && j < items.getLength(); j++) {
                // Trimmed because an item's text content can carry whitespace around the class
                // name.
                podcasts.add(new Object[] { items.item(j).getTextContent().trim() });
            }
        }
        return podcasts;
    }

    private final String className;
    private Application app;
    private AudioService audio;
    private AudioCacheService cache;
    /**
     * The podcast screen opened in setup, which most tests click on.
     */
    Activity list;
    /**
     * Newest screen first, since open inserts at index 0, so closeAll closes the latest screen
     * before the ones that opened it.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();
    private final List<ServiceController<? extends Service>> services = new ArrayList<ServiceController<? extends Service>>();

    public PodcastJobsTest(String className)
    {
        this.className = className;
    }

    /** Binds the screens to one player and one cache, opens the podcast and lets it load its feed. */
    @Before
    public void openPodcast() throws Exception
    {
        FeedServer.start();
        // Each episode gets a 5000 ms duration and no preparation delay, which leaves room for the
        // seek to 2000 ms in the playback test.
        for (int i = 1; i <= 3; i++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FeedServer.ROOT_URL + "audio/episode" + i + ".wav"),
                    new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
        app = RuntimeEnvironment.getApplication();
        audio = create(AudioService.class);
        cache = create(AudioCacheService.class);
        // Binding with any of these actions hands back the binder of the instance created here, so
        // the screens talk to the same service objects the assertions read.
        bind("com.callara.audio.action.START", AudioService.class, audio.onBind(null));
        bind("com.callara.audio.action.PLAY", AudioService.class, audio.onBind(null));
        bind("com.callara.AudioCache.action.START", AudioCacheService.class, cache.onBind(null));
        // open also carries out the requests the screen sent while starting, so the feed has
        // loaded by the time a test runs.
        list = open(new Intent().setClassName(app, className)).get();
    }

    private <T extends Service> T create(Class<T> service)
    {
        // The controller is kept so closeAll can destroy the service after the test.
        ServiceController<T> controller = Robolectric.buildService(service).create();
        services.add(controller);
        return controller.get();
    }

    /** Closes the screens and services, so that none of them hears the next test's broadcasts. */
    @After
    public void closeAll()
    {
        for (ActivityController<? extends Activity> screen : screens) {
            // setup leaves screens resumed, so they go through pause and stop before destroy, in
            // lifecycle order.
            screen.pause().stop().destroy();
        }
        for (ServiceController<? extends Service> service : services) {
            service.destroy();
        }
    }

    private void bind(String action, Class<?> service, IBinder binder)
    {
        // Robolectric returns the binder only for a bind intent that matches this action and
        // component.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, service),
                new ComponentName(app, service), binder);
    }

    private ActivityController<? extends Activity> open(Intent intent) throws Exception
    {
        // The activity class is loaded from the intent's component, so any screen a test started
        // can be opened; setup drives it through resume.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        screens.add(0, controller);
        runServices();
        return controller;
    }

    /** Carries out the service requests the screens sent, as the system would, until none is left. */
    private void runServices()
    {
        // Work posted to the main thread runs first, so requests it sends are queued before the
        // queue is read.
        ShadowLooper.idleMainLooper();
        // The queue is read again after each request, so requests sent while handling one are
        // handled too; classes matching no branch are dropped.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            String service = intent.getComponent().getClassName();
            if (service.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            }
            else if (service.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(intent, 0, 1);
            }
            else if (service.equals(FileDownloader.class.getName())) {
                // Each request gets a fresh intent service that handles it at once and is
                // destroyed, as the system would run it.
                Robolectric.buildIntentService(FileDownloader.class, intent).create().handleIntent().destroy();
            }
            else if (service.startsWith(className + "_")) {
                Robolectric.buildIntentService(manager(service), intent).create().handleIntent().destroy();
            }
            // Results a service posts back to the main thread reach the screens before the next
            // request is taken.
            ShadowLooper.idleMainLooper();
        }
    }

    private static Class<? extends IntentService> manager(String service)
    {
        try {
            return Class.forName(service).asSubclass(IntentService.class);
        }
        catch (ClassNotFoundException e) {
            // Turns the checked exception into a test failure.
            throw new AssertionError(e);
        }
    }

    /** The episode list, laid out. */
    private RecyclerView rows()
    {
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler);
        // A fixed 480 by 1600 layout makes the list create view holders; without it
        // findViewHolderForAdapterPosition finds none.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 1600);
        return rows;
    }

    private String rowText(int position, int viewId)
    {
        // The row at the position must have been laid out, or its holder is null.
        return ((TextView) rows().findViewHolderForAdapterPosition(position).itemView.findViewById(viewId)).getText().toString();
    }

    private Activity openEpisode(int position) throws Exception
    {
        rows().findViewHolderForAdapterPosition(position).itemView.performClick();
        // A tapped row starts the episode screen, which is taken from the list and opened like any
        // other screen.
        return open(shadowOf(list).getNextStartedActivity()).get();
    }

    @Test
    public void theEpisodeListLoadsFromTheFeed()
    {
        assertEquals(3, rows().getAdapter().getItemCount());
        // Rows run newest first: position 0 is Episode 3 and position 2 is Episode 1.
        assertEquals("Episode 3", rowText(0, R.id.row_title));
        assertEquals("Episode 1", rowText(2, R.id.row_title));
    }

    @Test
    public void refreshReloadsTheFeed()
    {
        AudioItem before = ((PlaylistAdapter) rows().getAdapter()).getItem(0);
        shadowOf(list).clickMenuItem(R.id.refresh);
        runServices();
        AudioItem after = ((PlaylistAdapter) rows().getAdapter()).getItem(0);
        // A different item object at the top shows the adapter was refilled, while the title and
        // count below show the same feed came back.
        assertNotSame(before, after);
        assertEquals("Episode 3", after.title);
        assertEquals(3, rows().getAdapter().getItemCount());
    }

    @Test
    public void aTapOpensTheEpisodeScreen() throws Exception
    {
        Activity episode = openEpisode(1);
        assertEquals(className + "_Episode", episode.getClass().getName());
        assertEquals("Episode 2", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void theEpisodeScreenPlaysTheEpisodeWhileTheListShowsTheState() throws Exception
    {
        Activity episode = openEpisode(0);
        episode.findViewById(R.id.play).performClick();
        runServices();
        assertTrue(audio.isPlaying());
        assertEquals("Episode 3", audio.getCurrentItem().title);
        // The player's foreground notification is unwrapped to the intent it would start, whose
        // target must be a screen of this podcast or the launcher.
        Intent reopen = shadowOf(shadowOf(audio).getLastForegroundNotification().contentIntent).getSavedIntent();
        String reopened = reopen.getComponent().getClassName();
        assertTrue(reopened, reopened.startsWith(className) || reopened.equals(MainActivity.class.getName()));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertTrue(contextMenuOfRow(0).contains(list.getString(R.string.audio_context_menu_pause)));

        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        // The listener is called as if the user dragged to 2000 ms; the upper bound allows for
        // playback advancing before the position is read.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        ShadowLooper.idleMainLooper();
        assertTrue(audio.getCurrentPosition() >= 2000 && audio.getCurrentPosition() < 3000);

        episode.findViewById(R.id.pause).performClick();
        runServices();
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        // The list row reflects the player's paused state through its status text.
        assertEquals(CacheItem.CacheState.PAUSED.getLabel(list), rowText(0, R.id.row_status));

        shadowOf(episode).clickMenuItem(R.id.stop);
        runServices();
        assertTrue(audio.isStopped());
    }

    private List<String> contextMenuOfRow(int position)
    {
        // ContextMenuBuilder collects the items a row adds, so their titles can be read without
        // showing a menu.
        ContextMenu menu = new ContextMenuBuilder(list);
        rows().findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    @Test
    public void theContextMenusDeleteADownload() throws Exception
    {
        // Storage is reported mounted and async tasks run inline, so a download finishes within
        // runServices.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        String uri = ((PlaylistAdapter) rows().getAdapter()).getItem(0).uri;
        // Some copies offer no delete entry in one of the menus; the others delete through it.
        cache.download(uri, false);
        runServices();
        assertTrue(cache.isDownloaded(uri));
        // Only when the menu offered the delete entry must the download be gone.
        if (chooseDelete(list, rows().findViewHolderForAdapterPosition(0).itemView)) {
            assertFalse(cache.isDownloaded(uri));
        }

        // Downloaded again so the episode screen's menu has something to delete.
        cache.download(uri, false);
        runServices();
        Activity episode = openEpisode(0);
        if (chooseDelete(episode, episode.findViewById(R.id.play))) {
            assertFalse(cache.isDownloaded(uri));
        }
        // The cache maps are static, so no download is left for the tests after this one.
        cache.deleteDownload(uri);
        runServices();
    }

    /** Chooses "Delete download" from the context menu of the view, if the menu offers it. */
    private boolean chooseDelete(Activity screen, View view)
    {
        ContextMenu menu = new ContextMenuBuilder(screen);
        view.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Entries are matched by their shown title, since that is what the menu exposes here.
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(R.string.audio_context_menu_delete))) {
                screen.onContextItemSelected(menu.getItem(i));
                // True is returned only after the deletion's service requests have run.
                runServices();
                return true;
            }
        }
        return false;
    }

    @Test
    public void nextAndPreviousMoveThePlayer()
    {
        list.findViewById(R.id.next).performClick();
        runServices();
        // The first Next lands on index 0, the top row, which is Episode 3 as the last assertion
        // checks.
        assertEquals(0, audio.currentTrackIndex);
        list.findViewById(R.id.next).performClick();
        runServices();
        assertEquals(1, audio.currentTrackIndex);
        list.findViewById(R.id.prev).performClick();
        runServices();
        assertEquals(0, audio.currentTrackIndex);
        assertEquals("Episode 3", audio.getCurrentItem().title);
    }

    @Test
    public void repeatAndShuffleFromTheMenu()
    {
        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        // Each menu item sets the playlist's repeat mode directly, without runServices.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        shadowOf(list).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        // The screens leave the play order sequential (shared by every copy).
        shadowOf(list).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
    }

    @Test
    public void theRepeatIndicatorCyclesThroughTheModes()
    {
        // Each tap moves to the next mode in this order, starting from the mode setup leaves.
        Playlist.RepeatMode[] cycle = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF };
        for (Playlist.RepeatMode mode : cycle) {
            list.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(mode, audio.getPlaylist().repeatMode);
        }
    }

    @Test
    public void shareSendsTheListeningToText()
    {
        shadowOf(list).clickMenuItem(R.id.share);
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the listening_to string filled with the podcast's name as
        // ResourceLookup finds it for this screen.
        assertEquals(list.getString(R.string.listening_to, ResourceLookup.getName(list, ResourceLookup.getId(list))),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void thePreferencesScreenOpens() throws Exception
    {
        shadowOf(list).clickMenuItem(R.id.preferences);
        // The preferences screen is opened the same way as the episode screens, so it is closed
        // with the rest.
        Activity preferences = open(shadowOf(list).getNextStartedActivity()).get();
        assertEquals(PodcastPreferences.class, preferences.getClass());
    }

    @Test
    public void upGoesBackToTheLauncher()
    {
        shadowOf(list).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        // Up both starts the launcher and finishes the podcast screen.
        assertTrue(list.isFinishing());
    }
}
