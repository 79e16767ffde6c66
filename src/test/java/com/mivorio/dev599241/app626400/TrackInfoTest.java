/*
 * Checks what the list screen's track info dialog shows for a live stream and for files. Each case
 * builds the screen with its services bound and a playlist delivered by broadcast, then opens the
 * info action for one position. It reads back the bracketed text of the dialog's visible sections
 * in a fixed order. A loopback HTTP server plays the stream's status page and counts its hits,
 * while file tags come from metadata registered with Robolectric's retriever shadow.
 */
package com.mivorio.dev599241.app626400;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private HttpServer server;
    /**
     * The handler runs on the server's thread, hence the atomic counter and the volatile page; the
     * page is read at request time, so each case sets it before building the screen.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    private volatile String statusPage;

    @Before
    public void setUp() throws Exception {
        // The info tasks run at once on the test thread; their results still go through the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 takes a free port, which liveUri reads back. Only /7.html is served: the app is
        // expected to fetch it from the stream's host and port, and nothing answers /live itself.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            byte[] body = statusPage.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Stops at once and frees the port before the next case binds a new one.
        server.stop(0);
    }

    static AudioItem item(String uri, String title, AudioItem.TrackType type) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = uri;
        builder.title = title;
        // The assertions expect this text as the last visible section.
        builder.description = title + " description";
        builder.type = type;
        return builder.build();
    }

    // The screen's binders hold their services weakly.
    private static AudioCacheService cache;
    /**
     * Static so they outlive screen(), which returns only the activity; each call replaces both.
     */
    private static AudioService audio;

    /** The list screen, handed its playlist the way the playlist manager hands it. */
    static Podcast28710 screen(AudioItem... items) {
        Application app = RuntimeEnvironment.getApplication();
        cache = Robolectric.setupService(AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.mivorio.dev599241.app626400.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
        audio = Robolectric.setupService(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
        Podcast28710 screen = Robolectric.buildActivity(Podcast28710.class).setup().get();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("test", "test");
        builder.items = Arrays.asList(items);
        // The playlist goes in before the broadcast that tells the screen to read it, and idle()
        // then delivers that broadcast on the main looper.
        Podcast28710_PlaylistManager.setCurrentPlaylist(builder.build());
        screen.sendBroadcast(new Intent("com.mivorio.dev599241.app626400.Podcast28710.PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    static void selectMenuItem(Podcast28710 screen, int groupId, int position) {
        // The item id carries the playlist position; onContextItemSelected is called directly,
        // with no menu shown.
        RoboMenuItem menuItem = new RoboMenuItem(position);
        menuItem.setGroupId(groupId);
        screen.onContextItemSelected(menuItem);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the track info of the item at position; returns the dialog's visible sections. */
    private String trackInfo(Podcast28710 screen, int position) {
        // Android prepares a managed dialog on every showDialog, Robolectric only when it creates
        // it: the last info dialog is removed, so showDialog creates and prepares it again.
        screen.removeDialog(2);
        selectMenuItem(screen, 6, position);
        StringBuilder shown = new StringBuilder();
        // This order fixes the order of sections in the result. A hidden section leaves no
        // brackets, so [Live][Live description] means only the title and description showed.
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                                R.id.shoutcast_text, R.id.description_text}) {
            // The latest dialog is the freshly prepared one, because removeDialog above forced it
            // to be rebuilt.
            TextView view = ShadowDialog.getLatestDialog().findViewById(id);
            if (view.getVisibility() == View.VISIBLE) {
                shown.append('[').append(view.getText()).append(']');
            }
        }
        return shown.toString();
    }

    private String liveUri() {
        return "http://localhost:" + server.getAddress().getPort() + "/live";
    }

    @Test
    public void liveStreamShowsStatusPageFigures() {
        // Fields in order are 3 current, 1 status, 7 peak, 32 maximum, 5 unique and 64 kbps, and
        // everything after the sixth comma, its comma included, is the song. Status 1 gives
        // "Stream is online", and the song follows the title after a blank line.
        statusPage = "<html><body>3,1,7,32,5,64,Song, live</body></html>";
        Podcast28710 screen = screen(item(liveUri(), "Live", AudioItem.TrackType.LIVE_STREAM));

        assertEquals("[Live\n\nSong, live][Stream is online\nListeners: 3 (5 unique)\nPeak listeners: 7\n"
                     + "Maximum listeners: 32\nBitrate: 64 kbps][Live description]", trackInfo(screen, 0));
    }

    @Test
    public void unreadableStatusPageShowsTitleAndDescriptionAndIsNotFetchedAgain() {
        // A body without the comma fields is unreadable. The stream section is dropped, the screen
        // records the URI in lastBadHtml and skips the request on the second opening, so the
        // server sees exactly one.
        statusPage = "<html><body>Server busy</body></html>";
        Podcast28710 screen = screen(item(liveUri(), "Live", AudioItem.TrackType.LIVE_STREAM));

        assertEquals("[Live][Live description]", trackInfo(screen, 0));
        assertEquals(liveUri(), screen.lastBadHtml);
        assertEquals("[Live][Live description]", trackInfo(screen, 0));
        assertEquals(1, statusRequests.get());
    }

    @Test
    public void assetAndRemoteFileShowTheirTagsAndUntaggedFileShowsPlaylistTitle() throws Exception {
        // Under Robolectric the retriever knows what the test registers: the asset by its offset in
        // the resources, the remote files by their address.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("episode_01.wav");
        register(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                 "Welcome", "Host", "Season 1", "2019");
        afd.close();
        // Remote files are matched by their address string. The third has nothing registered, so
        // the dialog falls back to the playlist title and hides the tag sections.
        register(DataSource.toDataSource("http://localhost:8765/episode_02.wav"), "News", "Reporter", "Season 2", "2020");
        Podcast28710 screen = screen(item("episode_01.wav", "Episode 1", AudioItem.TrackType.FILE),
                                     item("http://localhost:8765/episode_02.wav", "Episode 2", AudioItem.TrackType.FILE),
                                     item("http://localhost:8765/episode_03.wav", "Episode 3", AudioItem.TrackType.FILE));

        assertEquals("[Welcome][Host][Season 1][2019][Episode 1 description]", trackInfo(screen, 0));
        assertEquals("[News][Reporter][Season 2][2020][Episode 2 description]", trackInfo(screen, 1));
        assertEquals("[Episode 3][Episode 3 description]", trackInfo(screen, 2));
    }

    private static void register(DataSource source, String title, String artist, String album, String year) {
        // Only these four keys are set, one for the title and one each for the artist, album and
        // year sections.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }
}
