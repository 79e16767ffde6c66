/*
 * Drives the list, episode and preferences screens under Robolectric on SDK 35. Real AudioService
 * and AudioCacheService instances are bound through the shadow application, so the screens talk to
 * them in-process. Robolectric does not run started services, so runServices drains the queue of
 * started-service intents. It runs the playlist manager intent service inline, forwards player
 * intents to the bound AudioService, and records every intent so tests can find it later by action
 * or by component. setUp must register both bindings before any screen is built, and each action
 * that starts a service must be followed by runServices before its effects are checked.
 */
package com.mivorio.dev599241.app626400;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PodcastScreensTest {
    /**
     * This remote episode address matches the second playlist item and is used for download,
     * cache-state and share checks.
     */
    private static final String REMOTE = "http://localhost:8765/episode_02.wav";
    /**
     * The app's intent actions and extra keys are this package prefix plus a suffix.
     */
    private static final String P = "com.mivorio.dev599241.app626400.";
    private Application app;
    private AudioService audio;
    private AudioCacheService cache;
    /**
     * Holds every intent runServices has taken from the queue, in order. startedIntent searches
     * it, and a test clears it to look only at later starts.
     */
    private final List<Intent> started = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // External storage reports mounted so the cache can create file paths under it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every source the shadow media player opens reports a length of 3000 ms. That value sets
        // the seek bar maximum and the time labels the tests check.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        cache = Robolectric.setupService(AudioCacheService.class);
        // The cache service binds only for an intent equal to the START-action intent aimed at
        // AudioCacheService, and the binder is that instance's own onBind result.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
        audio = Robolectric.setupService(AudioService.class);
        // The audio service binds by component name, so any intent for AudioService reaches this
        // same instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
    }

    /** Runs the playlist manager and the player as the screens start them; records every intent. */
    private void runServices() {
        // Each pass idles the main looper before the null check. Callbacks posted by the previous
        // service therefore run and may queue further intents, which the loop then picks up, and
        // it ends only once the queue is empty after idling.
        for (Intent i = shadowOf(app).getNextStartedService(); ; i = shadowOf(app).getNextStartedService()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (i == null) {
                return;
            }
            started.add(i);
            String service = i.getComponent().getClassName();
            if (service.equals(Podcast28710_PlaylistManager.class.getName())) {
                // A new playlist manager is built per intent, and handleIntent runs it
                // synchronously on the test thread, so the playlist is expanded when this returns.
                Robolectric.buildIntentService(Podcast28710_PlaylistManager.class, i).create().handleIntent();
            } else if (service.equals(AudioService.class.getName())) {
                // Player commands go to the same audio instance the screens are bound to. Any
                // other service, such as FileDownloader, is only recorded.
                audio.onStartCommand(i, 0, 1);
            }
        }
    }

    private Intent startedIntent(String action) {
        for (Intent i : started) {
            // The search matches either the action or the target class name, because
            // FileDownloader starts are found by class and cancels by action. It returns the
            // earliest match, or null if there is none.
            if (action.equals(i.getAction()) || action.equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }

    private Podcast28710 openList() {
        // setup runs the activity through create, start and resume. runServices then lets the
        // playlist manager expand the playlist the screen asked for.
        Podcast28710 list = Robolectric.buildActivity(Podcast28710.class).setup().get();
        runServices();
        return list;
    }

    private RecyclerView rows(Podcast28710 list) {
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        // RecyclerView adds child rows only after a measure and layout pass. A height of 2000 px
        // leaves room for all four rows, so getChildAt(n) is row n.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 2000);
        return recycler;
    }

    @Test
    public void listShowsTheEpisodesUnderItsTitle() {
        Podcast28710 list = openList();
        RecyclerView recycler = rows(list);
        String[] titles = app.getResources().getStringArray(R.array.Podcast28710_track_titles);

        assertEquals(titles.length, recycler.getAdapter().getItemCount());
        assertEquals(titles[3], ((TextView) recycler.getChildAt(3).findViewById(R.id.item_title)).getText().toString());
        assertEquals(app.getString(R.string.Podcast28710_activity_title), ((Toolbar) list.findViewById(R.id.toolbar)).getTitle());
    }

    @Test
    public void tapOpensTheEpisodeAndUpReturnsToTheList() {
        Podcast28710 list = openList();
        // Giving item 1 a publication date lets the episode screen's date field show something.
        Podcast28710_PlaylistManager.getCurrentPlaylist().getItem(1).pubDate = "Tue, 10 Jun 2003 04:00:00 GMT";
        rows(list).getChildAt(1).performClick();

        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast28710_Episode.class.getName(), open.getComponent().getClassName());
        // The row click passes the row position as TRACK_INDEX.
        assertEquals(1, open.getIntExtra("TRACK_INDEX", -1));
        Podcast28710_Episode episode = Robolectric.buildActivity(Podcast28710_Episode.class, open).setup().get();
        assertEquals("Episode 2: News of the week", text(episode, R.id.title_text));
        // The track text is one-based: index 1 of 4 items shows "2 of 4".
        assertEquals("2 of 4", text(episode, R.id.track_text));
        assertTrue(text(episode, R.id.date_text).length() > 0);
        assertTrue(text(episode, R.id.description_text).startsWith("The news of the week"));

        // Home (Up) starts the list activity and finishes the episode screen.
        shadowOf(episode).clickMenuItem(android.R.id.home);
        assertEquals(Podcast28710.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
        assertTrue(episode.isFinishing());
    }

    private Menu contextMenu(Podcast28710 list, int row) {
        // ContextMenuBuilder collects the items the row adds when asked to create its context
        // menu, without showing any menu.
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        rows(list).getChildAt(row).createContextMenu(menu);
        return menu;
    }

    private static String groups(Menu menu) {
        StringBuilder groups = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            // Joins the group IDs in menu order with single spaces, for example "11 12 14 4".
            groups.append(groups.length() > 0 ? " " : "").append(menu.getItem(i).getGroupId());
        }
        return groups.toString();
    }

    private static MenuItem group(Menu menu, int groupId) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == groupId) {
                return menu.getItem(i);
            }
        }
        // A missing group fails the test, and the message lists the groups the menu actually has.
        throw new AssertionError("no group " + groupId + " in " + groups(menu));
    }

    private void select(Podcast28710 list, int row, int groupId) {
        // Builds the row's menu fresh, dispatches the chosen item as if tapped, expects it to be
        // handled, and then runs the services it started.
        assertTrue(list.onContextItemSelected(group(contextMenu(list, row), groupId)));
        runServices();
    }

    private static void idleFor(long millis) {
        // Advances the main looper's clock by the given time, running delayed callbacks such as
        // player preparation and progress updates.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    @Test
    public void contextMenuFollowsTheRowStateAndWorksThroughTheServices() throws Exception {
        Podcast28710 list = openList();

        // A remote episode not yet downloaded: download and play, download, stream, share.
        assertEquals("11 12 14 4", groups(contextMenu(list, 1)));
        select(list, 1, 12);
        // The second group queues the episode in the cache and starts FileDownloader with the
        // remote address as its source.
        assertEquals(CacheItem.CacheState.QUEUED, cache.getStatus(REMOTE));
        assertEquals(REMOTE, startedIntent(FileDownloader.class.getName())
                .getStringExtra(P + "extra.FROM_URI"));
        // Setting DOWNLOADING directly leaves only two groups, and group 13 sends the downloader's
        // CANCEL action.
        cache.setStatus(REMOTE, CacheItem.CacheState.DOWNLOADING);
        assertEquals("13 4", groups(contextMenu(list, 1)));
        select(list, 1, 13);
        assertNotNull(startedIntent(P + "FileDownloader.action.CANCEL"));

        // Group 4 is offered in every row state and starts an ACTION_SEND whose text is the title
        // followed by the address.
        select(list, 1, 4);
        assertEquals("Listening to Episode 2: News of the week " + REMOTE, shared(list));

        // The bundled episode plays; while it plays: pause, stop, rewind.
        assertEquals("15 4", groups(contextMenu(list, 0)));
        select(list, 0, 15);
        // 500 ms gives the player time to prepare and start before the state check.
        idleFor(500);
        assertTrue(audio.isPlaying());
        assertEquals("16 17 18 4", groups(contextMenu(list, 0)));
        select(list, 0, 16);
        assertTrue(audio.isPaused());
        // Group 18 returns the position to 0, and group 17 stops playback.
        select(list, 0, 18);
        assertEquals(0, audio.getCurrentPosition());
        select(list, 0, 17);
        assertTrue(audio.isStopped());

        // A downloaded episode can be deleted.
        File file = downloaded();
        // With a file and a complete cache entry in place, the row offers group 19.
        assertTrue(groups(contextMenu(list, 1)).contains("19"));
        select(list, 1, 19);
        // Polls until the file is gone, sleeping and draining services between checks, so the test
        // ends only once the delete has taken effect.
        while (file.exists()) {
            Thread.sleep(20);
            runServices();
        }
    }

    @Test
    public void optionsMenuOfTheList() {
        Podcast28710 list = openList();
        Menu menu = menu(list);

        assertTrue(menu.performIdentifierAction(R.id.preferences, 0));
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        // Refresh expands the playlist again, with the spinner until it is expanded.
        started.clear();
        assertTrue(menu.performIdentifierAction(R.id.refresh, 0));
        // The refresh item's action view is expanded right after the tap and collapses once the
        // manager's expand has run.
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        runServices();
        assertNotNull(startedIntent(P + "Podcast28710.PlaylistManager.action.EXPAND"));
        assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(4, rows(list).getAdapter().getItemCount());

        assertTrue(menu.performIdentifierAction(R.id.repeat_mode_single, 0));
        // The repeat mode is stored under REPEAT_MODE in the "SoundBoardActivity" preferences as
        // the enum name, and it also reaches the service's playlist.
        assertEquals("ONE_TRACK", list.getSharedPreferences(P + "SoundBoardActivity", 0).getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);

        // With track 1 playing, go to current track opens it. Its row follows the player: while it
        // streams, it offers neither download and play nor stream.
        select(list, 1, 14);
        // Group 14 made track 1 the streaming track, and the row's status follows the player.
        assertEquals("Streaming", text(rows(list).getChildAt(1), R.id.item_status));
        assertTrue(groups(contextMenu(list, 1)).startsWith("12 16 17"));
        assertTrue(menu.performIdentifierAction(R.id.goto_current_track, 0));
        Intent current = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast28710_Episode.class.getName(), current.getComponent().getClassName());
        assertEquals(1, current.getIntExtra("TRACK_INDEX", -1));

        // Stopping from the options menu takes effect only after runServices delivers the intent
        // to the player.
        assertTrue(menu.performIdentifierAction(R.id.stop, 0));
        runServices();
        assertTrue(audio.isStopped());
        // Nothing plays now: share describes the current item.
        assertTrue(menu.performIdentifierAction(R.id.share, 0));
        assertEquals("Listening to Episode 2: News of the week " + REMOTE, shared(list));
    }

    private Podcast28710_Episode openEpisode(Podcast28710 list, int row) {
        // The row click starts the episode activity, which is built from that intent. runServices
        // then handles what the screen started as it came up.
        rows(list).getChildAt(row).performClick();
        Podcast28710_Episode episode = Robolectric.buildActivity(Podcast28710_Episode.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        runServices();
        return episode;
    }

    /** What FileDownloader leaves behind: the file and a complete cache entry. */
    private File downloaded() throws Exception {
        // The path is the one the cache service picks for the remote address. Its parent
        // directories are created because the test's storage starts empty.
        File file = new File(cache.createFilePath(REMOTE));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        // Records the path and the complete flag, the cache state a finished download ends with.
        cache.setFilePath(REMOTE, file.getPath());
        cache.setComplete(REMOTE, true);
        return file;
    }

    private void broadcast(String action, long progress, long total) {
        // The broadcast carries the default category along with the address and byte counts.
        // Receivers get it while the looper idles inside runServices.
        app.sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(P + "extra.FROM_URI", REMOTE)
                .putExtra(P + "extra.PROGRESS_BYTES", progress)
                .putExtra(P + "extra.TOTAL_BYTES", total));
        runServices();
    }

    @Test
    public void episodeScreenControls() throws Exception {
        Podcast28710 list = openList();
        // Track 1 is streamed, then row 2's episode is opened, so goto current track moves the
        // screen to track 1 ("2 of 4").
        select(list, 1, 14);
        Podcast28710_Episode episode = openEpisode(list, 2);
        Menu menu = menu(episode);
        assertTrue(menu.findItem(R.id.goto_current_track).isVisible());
        assertTrue(menu.performIdentifierAction(R.id.goto_current_track, 0));
        assertEquals("2 of 4", text(episode, R.id.track_text));

        episode.findViewById(R.id.pause).performClick();
        runServices();
        assertTrue(audio.isPaused());
        assertEquals("Paused", text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
        // fromUser is true, so the change is treated as a user drag and seeks the player to 1500
        // ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        runServices();
        assertEquals(1500, audio.getCurrentPosition());
        // 1500 ms shows as "0:01", so the label shows whole seconds only.
        assertEquals("0:01", text(episode, R.id.time_current));
        episode.findViewById(R.id.play).performClick();
        runServices();
        assertTrue(audio.isPlaying());
        assertEquals("Streaming", text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertTrue(menu.performIdentifierAction(R.id.rewind, 0));
        runServices();
        // After rewind the position is under 1000 ms and the seek bar is back at 0.
        assertTrue(audio.getCurrentPosition() < 1000);
        assertEquals(0, bar.getProgress());
        assertTrue(menu.performIdentifierAction(R.id.stop, 0));
        runServices();
        assertTrue(audio.isStopped());
        // A stopped item shows no status.
        assertEquals("", text(episode, R.id.status_text));

        assertTrue(menu.performIdentifierAction(R.id.share, 0));
        assertEquals("Listening to Episode 2: News of the week " + REMOTE, shared(episode));

        // Download, with its progress in the status text and the bar, then cancel.
        assertTrue(menu.performIdentifierAction(R.id.download, 0));
        runServices();
        assertEquals(CacheItem.CacheState.QUEUED, cache.getStatus(REMOTE));
        cache.setStatus(REMOTE, CacheItem.CacheState.DOWNLOADING);
        // 10240 of 40960 bytes makes the bar and the status show 10. That is 10240/1024, not the
        // 25 percent of the total.
        broadcast(P + "FileDownloader.broadcast.PROGRESS", 10240, 40960);
        ProgressBar progress = (ProgressBar) episode.findViewById(R.id.download_progress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(10, progress.getProgress());
        assertTrue(text(episode, R.id.status_text).startsWith("Downloading 10"));
        assertTrue(menu.performIdentifierAction(R.id.cancel_download, 0));
        runServices();
        assertNotNull(startedIntent(P + "FileDownloader.action.CANCEL"));

        // Downloaded, then deleted.
        File file = downloaded();
        // The DOWNLOADED broadcast hides the progress bar, sets the status to "Downloaded" and
        // makes delete visible.
        broadcast(P + "AudioCache.broadcast.DOWNLOADED", 0, 0);
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals("Downloaded", text(episode, R.id.status_text));
        assertTrue(menu.findItem(R.id.delete).isVisible());
        assertTrue(menu.performIdentifierAction(R.id.delete, 0));
        // Polls the status until it reads "Deleted", draining services between checks, and only
        // then checks the file.
        while (!"Deleted".equals(text(episode, R.id.status_text))) {
            Thread.sleep(20);
            runServices();
        }
        assertFalse(file.exists());
    }

    @Test
    public void downloadedEpisodePlaysItsFileFromTheEpisodeScreen() throws Exception {
        Podcast28710 list = openList();
        downloaded();
        // With the file already in the cache, play on the episode screen plays that file instead
        // of streaming.
        openEpisode(list, 1).findViewById(R.id.play).performClick();
        runServices();
        assertTrue(audio.isPlaying());
        assertTrue(audio.isPlayingCachedFile());
    }

    @Test
    public void playOnAFreshListStartsTheFirstTrack() {
        Podcast28710 list = openList();
        // With no current track, play starts index 0.
        list.findViewById(R.id.play).performClick();
        runServices();
        assertTrue(audio.isPlaying());
        assertEquals(0, audio.currentTrackIndex);
    }

    @Test
    public void listControlsStepTheRepeatModeAndFollowThePlayer() {
        Podcast28710 list = openList();
        // The repeat indicator cycles through three modes, starting from OFF: each tap stores the
        // next one, and the third tap returns to OFF.
        for (String mode : new String[] {"ONE_TRACK", "ALL_TRACKS", "OFF"}) {
            list.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(mode, list.getSharedPreferences(P + "SoundBoardActivity", 0).getString("REPEAT_MODE", null));
        }

        list.findViewById(R.id.play).performClick();
        runServices();
        // After about 2000 ms of the 3000 ms track the player is paused. The list's seek bar has
        // the track length as its maximum, matches the player position, and reads "0:02".
        idleFor(2000);
        list.findViewById(R.id.pause).performClick();
        runServices();
        SeekBar bar = (SeekBar) list.findViewById(R.id.seekbar);
        assertEquals(3000, bar.getMax());
        assertEquals(audio.getCurrentPosition(), bar.getProgress());
        assertEquals("0:02", text(list, R.id.time_current));
    }

    @Test
    public void listStoppedBeforeItsServicesConnectReleasesBothBinds() {
        // The activity stops before the looper idles, so neither binding has connected, yet both
        // connections are still unbound.
        Robolectric.buildActivity(Podcast28710.class).create().start().stop();
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void serviceKeepsItsTrackWhenTheListReloads() {
        ActivityController<Podcast28710> controller = Robolectric.buildActivity(Podcast28710.class).setup();
        runServices();
        rows(controller.get()).getChildAt(0).performClick();
        // The list is paused and stopped while the episode screen, opened from row 0, starts
        // playback.
        controller.pause().stop();
        runServices();
        Robolectric.buildActivity(Podcast28710_Episode.class, shadowOf(controller.get()).getNextStartedActivity())
                .setup().get().findViewById(R.id.play).performClick();
        runServices();
        // Back on the list, it reloads its saved playlist and hands it to the service.
        controller.restart().resume();
        runServices();
        assertEquals(0, audio.getPlaylist().getCurrentIndex());

        Menu menu = menu(openEpisode(controller.get(), 1));
        assertTrue(menu.findItem(R.id.goto_current_track).isVisible());
        // Sending the service its own next action advances it from track 0 to 1.
        audio.onStartCommand(new Intent(audio.getNextAction()), 0, 1);
        assertEquals(1, audio.currentTrackIndex);
    }

    @Test
    public void playModePreferenceShowsItsEntryAndDrivesThePlayButton() {
        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        assertEquals(preferences.getString(R.string.options_menu_preferences), ((Toolbar) preferences.findViewById(R.id.toolbar)).getTitle().toString());
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                preferences.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // The summary shows the entry label for the stored value. The default is "Stream", and the
        // value DOWNLOAD_AND_PLAY shows "Download and play".
        assertEquals("Stream", mode.getSummary().toString());
        mode.setValue("DOWNLOAD_AND_PLAY");
        assertEquals("Download and play", mode.getSummary().toString());

        Podcast28710_Episode episode = openEpisode(openList(), 1);
        episode.findViewById(R.id.play).performClick();
        runServices();
        // In download-and-play mode, play starts FileDownloader with AUTOPLAY set and sends no
        // PLAY action to the player.
        assertTrue(startedIntent(FileDownloader.class.getName()).getBooleanExtra(P + "extra.AUTOPLAY", false));
        assertNull(startedIntent(P + "audio.action.PLAY"));
    }

    @Test
    public void withoutServicesOnlyShareIsOfferedAndPlayReportsTheMissingCache() {
        // With both services unbindable, the row menu holds only the share group, and play shows
        // the cache-access error toast.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioService.class));
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        Podcast28710 list = openList();
        assertEquals("4", groups(contextMenu(list, 1)));

        Podcast28710_Episode episode = openEpisode(list, 1);
        episode.findViewById(R.id.play).performClick();
        assertEquals(app.getString(R.string.error_unable_to_access_cache), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anItemWithoutTitleIsSharedByItsAddress() {
        Podcast28710 list = openList();
        // When the title is null, the share text is "Listening to " followed by the item's
        // address.
        Podcast28710_PlaylistManager.getCurrentPlaylist().getItem(2).title = null;
        select(list, 2, 4);
        assertEquals("Listening to http://localhost:8765/episode_03.wav", shared(list));
    }

    @Test
    public void episodeWithoutPlaylistSharesItsTitleAndHasNoCurrentTrack() {
        // With no current playlist, the episode screen still opens with index 1. Goto current
        // track shows the no-playlist error, and share falls back to "Listening to Podcast".
        Podcast28710_PlaylistManager.setCurrentPlaylist(null);
        Podcast28710_Episode episode = Robolectric.buildActivity(Podcast28710_Episode.class,
                new Intent(app, Podcast28710_Episode.class).putExtra("TRACK_INDEX", 1)).setup().get();
        Menu menu = menu(episode);

        assertTrue(menu.performIdentifierAction(R.id.goto_current_track, 0));
        assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        assertTrue(menu.performIdentifierAction(R.id.share, 0));
        assertEquals("Listening to Podcast", shared(episode));
    }

    @Test
    public void episodeOpenedWithoutATrackIndexOffersNoDownload() {
        openList();
        // There is no TRACK_INDEX extra, so even after a DOWNLOADED broadcast the download item
        // stays hidden.
        Podcast28710_Episode episode = Robolectric.buildActivity(Podcast28710_Episode.class,
                new Intent(app, Podcast28710_Episode.class)).setup().get();
        runServices();
        broadcast(P + "AudioCache.broadcast.DOWNLOADED", 0, 0);
        assertFalse(menu(episode).findItem(R.id.download).isVisible());
    }

    private static String shared(Activity activity) {
        Intent share = shadowOf(activity).getNextStartedActivity();
        // The next started activity must be a share intent, and its text extra is returned.
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static Menu menu(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private static String text(Activity activity, int id) {
        // Searching from the decor view finds views in both the toolbar and the content.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
