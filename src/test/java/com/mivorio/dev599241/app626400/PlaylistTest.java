/*
 * Tests Playlist as the playlist manager builds it, from four parallel string-array resources
 * holding track files, titles, descriptions and types. Robolectric is the runner so that those
 * resources resolve to the arrays the app ships. JUnit creates a new test object for each method,
 * so every test gets a fresh list from the field initializer, and changes to the current index,
 * repeat mode or play order do not carry over. The tests cover index lookup and selection bounds,
 * next and previous under each repeat mode with manual and automatic advance, shuffle rounds, and
 * identity through isSameAs.
 */
package com.mivorio.dev599241.app626400;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /** The app's playlist, built as the manager expands it from the four resource arrays. */
    static Playlist appPlaylist(String playlistId, String name) {
        // The resources come from the Robolectric application, so the four arrays are the real
        // ones and stay in step by position.
        Resources res = RuntimeEnvironment.getApplication().getResources();
        return new Playlist.PlaylistBuilder(playlistId, name)
            .setResources(res.getStringArray(R.array.Podcast28710_track_files),
                          res.getStringArray(R.array.Podcast28710_track_titles),
                          res.getStringArray(R.array.Podcast28710_track_descriptions),
                          res.getStringArray(R.array.Podcast28710_track_types))
            .build();
    }

    /**
     * Each test method gets its own instance, and it starts with no current track.
     */
    private final Playlist list = appPlaylist("id", "Podcast28710/list");

    @Test
    public void currentIndexAndIndexOf() {
        // The four arrays yield four items, and a new list has index -1 and a null current item.
        assertEquals(4, list.size());
        assertEquals(-1, list.getCurrentIndex());
        assertNull(list.getCurrentItem());

        assertTrue(list.selectTrack(2));
        assertTrue(list.isCurrentIndex(2));
        assertEquals("http://localhost:8765/episode_03.wav", list.getCurrentItem().uri);
        // An index outside the list is refused and the current one kept.
        assertFalse(list.selectTrack(4));
        assertEquals(2, list.getCurrentIndex());
        // An out-of-range index gives null from getItem instead of throwing.
        assertNull(list.getItem(-1));

        assertEquals(1, list.indexOf("http://localhost:8765/episode_02.wav"));
        assertEquals(-1, list.indexOf("http://localhost:8765/other.wav"));
        // The arrays mix entry kinds: the last item's type is a live stream and the first item is
        // a bundled resource.
        assertTrue(list.getItem(3).type.isLiveStream());
        assertTrue(list.getItem(0).isResource());
    }

    @Test
    public void sequentialNextAndPreviousFollowRepeatMode() {
        // No current track: next starts at the first.
        assertEquals(0, list.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(-1, list.previous());
        assertEquals(0, list.getCurrentIndex());

        list.setCurrentIndex(3);
        // Repeat is off, so automatic advance past the last index (3) returns -1 and keeps 3 as
        // current.
        assertEquals(-1, list.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(3, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: next goes from 3 to 0, and previous goes from 0 back to 3.
        assertEquals(0, list.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(3, list.previous());

        // Repeating one track holds it at its end; a skip still moves on and wraps.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(3, list.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, list.next(Playlist.AdvanceMode.MANUAL));
        // Previous also wraps under ONE_TRACK, going from 0 to 3.
        assertEquals(3, list.previous());
    }

    @Test
    public void shufflePlaysEveryTrackOncePerRound() {
        list.playOrder = Playlist.PlayOrder.SHUFFLE;
        // Track 1 counts as the first of the shuffled round, so the three automatic steps must
        // produce the other three indices, each once.
        list.setCurrentIndex(1);
        Set<Integer> played = new HashSet<>();
        played.add(1);
        int[] order = new int[4];
        order[0] = 1;
        for (int i = 1; i < 4; i++) {
            order[i] = list.next(Playlist.AdvanceMode.AUTOMATIC);
            played.add(order[i]);
        }
        assertEquals(4, played.size());
        // Repeat is off, so the end of the round returns -1. The current track stays at order[3],
        // so previous steps back through the shuffled order to order[2].
        assertEquals(-1, list.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(order[2], list.previous());

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(order[3]);
        // With ALL_TRACKS set, advancing from the round's last track starts again at that round's
        // first track, order[0].
        assertEquals(order[0], list.next(Playlist.AdvanceMode.AUTOMATIC));
    }

    @Test
    public void isSameAsComparesIdAndNameNotItems() {
        Context context = RuntimeEnvironment.getApplication();
        // The Context-based builder makes a playlist with no items. Its playlistId comes from the
        // builder, and the test only sets the name.
        Playlist.PlaylistBuilder skeleton = new Playlist.PlaylistBuilder(context);
        skeleton.name = "Podcast28710/list";
        Playlist empty = skeleton.build();
        // The manager expands a skeleton under its id and name.
        Playlist expanded = appPlaylist(empty.playlistId, empty.name);

        // isSameAs compares only the id and the name, so the empty skeleton matches the expanded
        // list. The owner name is the part of "Podcast28710/list" before the slash.
        assertTrue(empty.isSameAs(expanded));
        assertEquals("Podcast28710", expanded.ownerName);
        // The field list has the same name and items but id "id", so it does not match. The same
        // id with another name does not match either, and null gives false.
        assertFalse(list.isSameAs(expanded));
        assertFalse(expanded.isSameAs(appPlaylist(empty.playlistId, "Podcast28710/other")));
        assertFalse(expanded.isSameAs(null));
    }
}
