/*
 * Drives the audio playback services under Robolectric and checks what they broadcast, their own
 * state, and the shared playlist. Tests hand start intents straight to the services and advance
 * the main looper. Every shadow media player reports one second of media with no preparation
 * delay, so idling by milliseconds moves playback forward and ends tracks at known times. setUp
 * registers a real cache service as the bind target before any player service is created, because
 * the player binds the cache on creation. Each test builds its service through service() and then
 * sends actions through send().
 */
package com.mivorio.dev599241.app626400;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Every action, extra and broadcast name the services use starts with P; broadcasts are
     * matched as P + "broadcast." + action.
     */
    private static final String P = "com.mivorio.dev599241.app626400.";
    /**
     * A, B and C are the sources of the default playlist in that order, so track indexes 0, 1 and
     * 2 refer to them.
     */
    private static final String A = "http://localhost:8765/a.wav";
    private static final String B = "http://localhost:8765/b.wav";
    private static final String C = "http://localhost:8765/c.wav";

    private Application app;
    private AudioCacheService cache;
    private Playlist playlist;
    /**
     * Shadows of every MediaPlayer created during a test, in creation order, filled by the create
     * listener; failingSourceBroadcastsError uses the first one to fire an error.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every source plays for one second and is prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        playlist = list(A, B, C);
        // The player binds the cache when it is created.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), new LocalBinder<>(cache));
    }

    /**
     * Every item gets type FILE, and titles and descriptions always have three entries, matching
     * the three files each test passes.
     */
    private static Playlist list(String... files) {
        String[] types = new String[files.length];
        Arrays.fill(types, "FILE");
        return new Playlist.PlaylistBuilder("test", "Podcast28710/test").setResources(files, new String[]{"Alpha", "Beta", "Gamma"}, new String[]{"", "", ""}, types).build();
    }

    /**
     * The playlist field is read at call time, so a test that reassigns playlist or changes its
     * play order must do it before calling this. playerType is set to 2, the same value send puts
     * in PLAYER_TYPE and the playing broadcast is checked for.
     */
    private <T extends AudioService> T service(Class<T> type) {
        T service = Robolectric.buildService(type).create().get();
        service.setPlaylist(playlist);
        service.playerType = 2;
        return service;
    }

    /**
     * Passing -1 for trackIndex or seekTo leaves that extra out, and PLAYER_TYPE is only added
     * with a track index. onStartCommand is called directly with start id 1, so everything the
     * service does before posting to the looper has happened when this returns.
     */
    private static void send(AudioService service, String action, int trackIndex, int seekTo) {
        Intent i = new Intent(action);
        if (trackIndex != -1) {
            i.putExtra(P + "extra.TRACK_INDEX", trackIndex);
            i.putExtra(P + "extra.PLAYER_TYPE", 2);
        }
        if (seekTo != -1) {
            i.putExtra(P + "extra.SEEK_TO", seekTo);
        }
        service.onStartCommand(i, 0, 1);
    }

    /**
     * Runs main-looper tasks due within millis of simulated time; idle(0) runs only tasks already
     * due, such as the prepare completion posted with no delay.
     */
    private static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Scans every broadcast sent so far in send order, so an index like get(1) counts from the
     * first broadcast of that action in the test.
     */
    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ((P + "broadcast." + action).equals(i.getAction())) {
                found.add(i);
            }
        }
        return found;
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent i : broadcasts("STATE_CHANGED")) {
            states.add(i.getStringExtra(P + "extra.STATE"));
        }
        return states;
    }

    /**
     * A TRACK_CHANGED broadcast without a track index shows up as -1.
     */
    private List<Integer> trackChanges() {
        List<Integer> tracks = new ArrayList<>();
        for (Intent i : broadcasts("TRACK_CHANGED")) {
            tracks.add(i.getIntExtra(P + "extra.TRACK_INDEX", -1));
        }
        return tracks;
    }

    @Test
    public void playIntentPlaysTheTrackFromItsSeekPosition() {
        AudioService service = service(AudioService.class);
        send(service, service.getPlayAction(), 1, 400);
        // Before the looper runs, only Preparing has been sent; idle(0) then delivers the prepare
        // completion and Playing.
        assertEquals(Arrays.asList("Preparing"), states());
        idle(0);

        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        Intent playing = broadcasts("STATE_CHANGED").get(1);
        assertEquals(2, playing.getIntExtra(P + "extra.PLAYER_TYPE", 0));
        assertEquals(B, ((AudioItem) playing.getParcelableExtra(P + "extra.CURRENT_ITEM")).uri);
        assertEquals(1, service.currentTrackIndex);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        // The SEEK_TO of 400 ms is applied before playback starts, so the position can only be 400
        // or more.
        assertTrue(service.getCurrentPosition() >= 400);
        assertTrue(service.isStreaming());
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("Beta (playing)", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Beta (playing)", service.getNowPlayingText());
    }

    @Test
    public void pauseResumeAndStop() {
        // The receiver is registered before playing, and awaitingItem is set just before PAUSE;
        // the test then expects pausedItem to hold A's uri.
        InterstitialHelperBase.registerStateReceiver(app);
        AudioService service = service(AudioService.class);
        send(service, service.getPlayAction(), 0, -1);
        // Playing 300 ms into A makes the paused position at least 300.
        idle(300);
        InterstitialHelperBase.awaitingItem = true;

        send(service, service.getPauseAction(), -1, -1);
        idle(0);
        assertTrue(service.isPaused());
        int paused = service.getCurrentPosition();
        assertTrue(paused >= 300);
        Intent position = broadcasts("POSITION_CHANGED").get(0);
        assertEquals(paused, position.getIntExtra(P + "extra.SEEK_POSITION", -1));
        assertEquals(A, position.getStringExtra(P + "extra.FILE"));
        assertEquals(A, InterstitialHelperBase.pausedItem.uri);
        assertTrue(shadowOf(service).isForegroundStopped());
        // Another 500 ms of looper time must leave the paused position unchanged.
        idle(500);
        assertEquals(paused, service.getCurrentPosition());

        // PLAY of the paused track resumes where it was, whatever its SEEK_TO.
        send(service, service.getPlayAction(), 0, 0);
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentPosition() >= paused);

        // STOP takes effect without idling: the position becomes -1, and the state list shows the
        // resume as a second Playing before Stopped.
        send(service, service.getStopAction(), -1, -1);
        assertTrue(service.isStopped());
        assertEquals(-1, service.getCurrentPosition());
        assertFalse(service.isActive());
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states());
        InterstitialHelperBase.unregisterStateReceiver(app);
    }

    @Test
    public void nextAndPreviousFollowThePlayOrder() {
        AudioService service = service(AudioService.class);
        send(service, service.getPlayAction(), 0, -1);
        idle(0);
        send(service, service.getNextAction(), -1, -1);
        idle(0);
        assertEquals(1, service.currentTrackIndex);
        assertTrue(service.isPlaying());
        // The first PREVIOUS goes from 1 back to 0; the second stays at 0 and sends no
        // TRACK_CHANGED, which gives the change list 0, 1, 0.
        send(service, service.getPreviousAction(), -1, -1);
        send(service, service.getPreviousAction(), -1, -1);
        // Before the first track with repeat off, PREVIOUS stays put.
        assertEquals(0, service.currentTrackIndex);
        assertEquals(Arrays.asList(0, 1, 0), trackChanges());
        idle(0);
        // The track left is stopped in the cache; the one played streams.
        assertEquals(CacheItem.CacheState.STOPPED, cache.getStatus(B));
        assertEquals(CacheItem.CacheState.STREAMING, cache.getStatus(A));

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, PREVIOUS from index 0 wraps to the last index, 2.
        send(service, service.getPreviousAction(), -1, -1);
        assertEquals(2, service.currentTrackIndex);
    }

    @Test
    public void endOfTrackAdvancesByRepeatMode() {
        AudioService service = service(AudioService.class);
        send(service, service.getPlayAction(), 1, -1);
        // After 1100 ms, B's one second has ended and playback has moved on to C at index 2; the
        // next 1000 ms ends C as well.
        idle(1100);
        assertEquals(2, service.currentTrackIndex);
        idle(1000);
        // The last track ends with repeat off: playback stops.
        assertTrue(service.isStopped());
        assertEquals(Arrays.asList(1, 2), trackChanges());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service, service.getPlayAction(), 2, -1);
        // C ends and ALL_TRACKS wraps playback to index 0.
        idle(1100);
        assertEquals(0, service.currentTrackIndex);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Under ONE_TRACK, A ends and plays again at index 0. The replay sends TRACK_CHANGED
        // again, which is why 0 appears twice in the final list: once for the wrap and once for
        // the replay.
        idle(1000);
        assertEquals(0, service.currentTrackIndex);
        assertTrue(service.isPlaying());
        // A manual NEXT still moves on under ONE_TRACK.
        send(service, service.getNextAction(), -1, -1);
        assertEquals(1, service.currentTrackIndex);
        assertEquals(Arrays.asList(1, 2, 2, 0, 0, 1), trackChanges());
    }

    @Test
    public void shufflePlaysEveryTrackOnceThenStops() {
        // The play order is set on the playlist before service() hands it over, and getPlayOrder
        // reads it back from there.
        playlist.playOrder = Playlist.PlayOrder.SHUFFLE;
        AudioService service = service(AudioService.class);
        assertEquals(Playlist.PlayOrder.SHUFFLE, service.getPlayOrder());
        send(service, service.getPlayAction(), 1, -1);
        // 3100 ms covers three one-second tracks. Playback starts on the requested index 1 and
        // visits each index once; the order of the other two is not checked.
        idle(3100);
        assertTrue(service.isStopped());
        List<Integer> tracks = trackChanges();
        assertEquals(3, tracks.size());
        assertEquals(1, (int) tracks.get(0));
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(tracks));
    }

    @Test
    public void sourcesAreAssetCachedFileOrStream() throws Exception {
        // A is marked as a complete cached file. The replacement provider records each data source
        // the players are given, in order, so sources.get(n) is the n-th track opened.
        cache.setFilePath(A, "/cache/a.wav");
        cache.setComplete(A, true);
        List<DataSource> sources = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            sources.add(ds);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        // Reassigned before service(): index 0 is a bare file name with no scheme, A is at 1 and B
        // at 2.
        playlist = list("episode_01.wav", A, B);
        AudioService service = service(AudioService.class);

        send(service, service.getPlayAction(), 1, -1);
        idle(0);
        assertTrue(service.isPlaying());
        assertTrue(service.isPlayingCachedFile());
        assertFalse(service.isStreaming());
        // The cached track is opened from its file path, not its URI.
        assertEquals(DataSource.toDataSource("/cache/a.wav"), sources.get(0));

        send(service, service.getPlayAction(), 2, -1);
        idle(0);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        assertEquals(DataSource.toDataSource(B), sources.get(1));

        // A bundled item plays from the app's assets (a file descriptor source).
        send(service, service.getPlayAction(), 0, -1);
        idle(0);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming() || service.isPlayingCachedFile());
        // The bundled item's source is not a path source built from its name.
        assertFalse(sources.get(2).equals(DataSource.toDataSource("episode_01.wav")));
        assertTrue(broadcasts("ERROR").isEmpty());
    }

    @Test
    public void soundboardActions() {
        // SoundboardService is an AudioService, so service() prepares it the same way. Its actions
        // use the soundboard.action. prefix instead of the AudioService ones.
        SoundboardService service = service(SoundboardService.class);
        String sb = P + "soundboard.action.";
        send(service, sb + "PLAY", 0, -1);
        idle(500);
        assertTrue(service.isPlaying());
        assertEquals(AudioService.FocusState.Granted, service.focus);
        assertEquals("Alpha (playing)", service.getNowPlayingText());

        // PLAY while playing restarts the sound from 0.
        send(service, sb + "PLAY", 0, -1);
        idle(0);
        // The first play had run 500 ms, so a position under 100 ms shows the second PLAY
        // restarted the sound.
        assertTrue(service.getCurrentPosition() < 100);
        assertTrue(service.isPlaying());
        idle(500);

        send(service, sb + "PAUSE", -1, -1);
        assertTrue(service.isPaused());
        // REWIND while paused moves the position to 0 without resuming.
        send(service, sb + "REWIND", -1, -1);
        idle(0);
        assertEquals(0, service.getCurrentPosition());
        // SKIP moves to index 1 and plays it.
        send(service, sb + "SKIP", -1, -1);
        idle(0);
        assertEquals(1, service.currentTrackIndex);
        assertTrue(service.isPlaying());

        // Both an unknown soundboard action and the generic audio STOP action are ignored: no
        // broadcast is added and playback continues.
        int sent = shadowOf(app).getBroadcastIntents().size();
        send(service, sb + "UNKNOWN", 0, -1);
        send(service, P + "audio.action.STOP", -1, -1);
        assertEquals(sent, shadowOf(app).getBroadcastIntents().size());
        assertTrue(service.isPlaying());

        send(service, sb + "STOP", -1, -1);
        assertTrue(service.isStopped());
    }

    @Test
    public void failingSourceBroadcastsError() {
        // Opening C throws IOException. A preparation delay of -1 keeps B's preparation from
        // completing on its own, so B stays in Preparing until the test fires the error listener.
        ShadowMediaPlayer.addException(DataSource.toDataSource(C), new IOException("unreadable"));
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, -1));
        AudioService service = service(AudioService.class);

        // B's preparation fails: the player reports an error.
        send(service, service.getPlayAction(), 1, -1);
        // The first player created in this test is B's.
        players.get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Beta", broadcasts("ERROR").get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));

        // C cannot be opened at all.
        send(service, service.getPlayAction(), 2, -1);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Gamma", broadcasts("ERROR").get(1).getStringExtra(P + "extra.ERROR_MESSAGE"));
        // Each failure goes straight from Preparing to Stopped, with no Playing between them.
        assertEquals(Arrays.asList("Preparing", "Stopped", "Preparing", "Stopped"), states());
    }

    @Test
    public void indexOutsideTheListPlaysNothing() {
        AudioService service = service(AudioService.class);
        // Index 3 is one past the last track of three.
        send(service, service.getPlayAction(), 3, -1);
        idle(0);
        assertTrue(service.isStopped());
        assertEquals(-1, service.currentTrackIndex);
        assertTrue(states().isEmpty());
        // No player is created for an index outside the list.
        assertNull(service.player);
    }
}
