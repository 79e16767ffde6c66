package com.mivorio.dev599241.app626400;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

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
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PodcastScreensTest {
    private static final String REMOTE = "http://localhost:8765/episode_02.wav";
    private Application app;
    private AudioService audio;
    private AudioCacheService cache;
    private final List<Intent> started = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        cache = Robolectric.setupService(AudioCacheService.class);
        audio = Robolectric.setupService(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.mivorio.dev599241.app626400.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
    }

    /** Runs what the screens started: the playlist manager and the player; records every intent. */
    private void runServices() {
        for (Intent i = shadowOf(app).getNextStartedService(); ; i = shadowOf(app).getNextStartedService()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (i == null) {
                return;
            }
            started.add(i);
            String service = i.getComponent().getClassName();
            if (service.equals(Podcast28710_PlaylistManager.class.getName())) {
                Robolectric.buildIntentService(Podcast28710_PlaylistManager.class, i).create().handleIntent();
            } else if (service.equals(AudioService.class.getName())) {
                audio.onStartCommand(i, 0, 1);
            }
        }
    }

    private Intent startedIntent(String action) {
        for (Intent i : started) {
            if (action.equals(i.getAction()) || action.equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }

    private Podcast28710 openList() {
        Podcast28710 list = Robolectric.buildActivity(Podcast28710.class).setup().get();
        runServices();
        return list;
    }

    private RecyclerView rows(Podcast28710 list) {
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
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
        assertEquals(titles[0], ((TextView) recycler.getChildAt(0).findViewById(R.id.item_title)).getText().toString());
        assertEquals(titles[3], ((TextView) recycler.getChildAt(3).findViewById(R.id.item_title)).getText().toString());
        assertEquals(app.getString(R.string.Podcast28710_activity_title), ((Toolbar) list.findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void tapOpensTheEpisodeAndUpReturnsToTheList() {
        Podcast28710 list = openList();
        Podcast28710_PlaylistManager.getCurrentPlaylist().getItem(1).pubDate = "Tue, 10 Jun 2003 04:00:00 GMT";
        rows(list).getChildAt(1).performClick();

        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast28710_Episode.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("TRACK_INDEX", -1));
        Podcast28710_Episode episode = Robolectric.buildActivity(Podcast28710_Episode.class, open).setup().get();
        assertEquals("Episode 2: News of the week", text(episode, R.id.title_text));
        assertEquals("2 of 4", text(episode, R.id.track_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.date_text).getVisibility());
        assertTrue(text(episode, R.id.date_text).length() > 0);
        assertTrue(text(episode, R.id.description_text).startsWith("The news of the week"));

        shadowOf(episode).clickMenuItem(android.R.id.home);
        assertEquals(Podcast28710.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
        assertTrue(episode.isFinishing());
    }

    private Menu contextMenu(Podcast28710 list, int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        rows(list).getChildAt(row).createContextMenu(menu);
        return menu;
    }

    private static String groups(Menu menu) {
        StringBuilder groups = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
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
        throw new AssertionError("no group " + groupId + " in " + groups(menu));
    }

    private void select(Podcast28710 list, int row, int groupId) {
        assertTrue(list.onContextItemSelected(group(contextMenu(list, row), groupId)));
        runServices();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    @Test
    public void contextMenuFollowsTheRowStateAndWorksThroughTheServices() throws Exception {
        Podcast28710 list = openList();

        // A remote episode not yet downloaded: download and play, download, stream, share.
        assertEquals("11 12 14 4", groups(contextMenu(list, 1)));
        select(list, 1, 12);
        assertEquals(CacheItem.CacheState.QUEUED, cache.getStatus(REMOTE));
        assertEquals(REMOTE, startedIntent(FileDownloader.class.getName())
                .getStringExtra("com.mivorio.dev599241.app626400.extra.FROM_URI"));
        cache.setStatus(REMOTE, CacheItem.CacheState.DOWNLOADING);
        assertEquals("13 4", groups(contextMenu(list, 1)));
        select(list, 1, 13);
        assertNotNull(startedIntent("com.mivorio.dev599241.app626400.FileDownloader.action.CANCEL"));

        select(list, 1, 4);
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Episode 2: News of the week " + REMOTE, share.getStringExtra(Intent.EXTRA_TEXT));

        // The bundled episode plays; while it plays: pause, stop, rewind.
        assertEquals("15 4", groups(contextMenu(list, 0)));
        select(list, 0, 15);
        idleFor(500);
        assertTrue(audio.isPlaying());
        assertEquals("16 17 18 4", groups(contextMenu(list, 0)));
        select(list, 0, 16);
        assertTrue(audio.isPaused());
        select(list, 0, 18);
        assertEquals(0, audio.getCurrentPosition());
        select(list, 0, 17);
        assertTrue(audio.isStopped());

        // A downloaded episode can be deleted.
        java.io.File file = new java.io.File(cache.createFilePath(REMOTE));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        cache.setFilePath(REMOTE, file.getPath());
        cache.setComplete(REMOTE, true);
        assertTrue(groups(contextMenu(list, 1)).contains("19"));
        select(list, 1, 19);
        for (int i = 0; i < 100 && file.exists(); i++) {
            Thread.sleep(20);
            runServices();
        }
        assertFalse(file.exists());
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
