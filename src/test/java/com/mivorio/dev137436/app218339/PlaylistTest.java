/*
 * Checks the Playlist model's navigation, shuffle, identity and JSON round trip, plus how
 * Radio25163_PlaylistManager.resolve expands playlist files served by a local TestServer. Every
 * playlist comes from the playlist helper, so each item's URI and title carry its index. Only the
 * last test needs the server, and try-with-resources closes it even when an assertion fails.
 */
package com.mivorio.dev137436.app218339;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist playlist(final int size) {
        final Playlist playlist = new Playlist();
        playlist.id = "list";
        for (int i = 0; i < size; i++) {
            final AudioItem.Builder builder = new AudioItem.Builder();
            builder.uri = "http://host/" + i + ".mp3";
            builder.title = "Track " + i;
            builder.type = AudioItem.Type.FILE;
            playlist.items.add(builder.build());
        }
        return playlist;
    }

    @Test
    public void nextAndPreviousFollowTheRepeatRules() {
        final Playlist playlist = playlist(3);
        playlist.setCurrentIndex(2);
        // At the last index, with the repeat mode left as the playlist sets it, a COMPLETION
        // trigger returns false and stays put. MANUAL wraps from 2 to 0, and previous from 0 wraps
        // back to 2.
        assertFalse(playlist.next(Playlist.Trigger.COMPLETION));
        assertTrue(playlist.next(Playlist.Trigger.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps index 2 only for a COMPLETION. A MANUAL next still moves on, here
        // wrapping to 0.
        assertTrue(playlist.next(Playlist.Trigger.COMPLETION));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.Trigger.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        // ALL_TRACKS makes a COMPLETION wrap as well. An empty playlist returns false even for a
        // MANUAL next.
        assertTrue(playlist.next(Playlist.Trigger.COMPLETION));
        assertEquals(0, playlist.getCurrentIndex());
        assertFalse(playlist(0).next(Playlist.Trigger.MANUAL));
    }

    @Test
    public void shuffleNeverRepeatsTheCurrentTrackAndReachesEveryOther() {
        final Playlist playlist = playlist(4);
        playlist.playMode = Playlist.PlayMode.SHUFFLE;
        playlist.setCurrentIndex(0);
        final Set<Integer> seen = new HashSet<>();
        // There are 200 shuffled steps over 4 tracks. Each step must change the index, and by the
        // end every index, 0 included, must have been reached.
        for (int i = 0; i < 200; i++) {
            final int before = playlist.getCurrentIndex();
            assertTrue(playlist.next(Playlist.Trigger.COMPLETION));
            assertNotEquals(before, playlist.getCurrentIndex());
            seen.add(playlist.getCurrentIndex());
        }
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3)), seen);
    }

    @Test
    public void playlistsAreTheSameByIdAndSurviveTheirJson() throws Exception {
        final Playlist playlist = playlist(2);
        final Playlist other = playlist(0);
        // isSameAs goes by id alone: a 2-item and an empty playlist that both carry "list" match.
        // Changing the id or passing null makes it fail.
        assertTrue(playlist.isSameAs(other));
        other.id = "another";
        assertFalse(playlist.isSameAs(other));
        assertFalse(playlist.isSameAs(null));

        playlist.folder = "folder";
        playlist.createdAt = 1234L;
        playlist.setCurrentIndex(1);
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // The copy is compared by serialising it again, so each field toJson writes must survive
        // parsing. That includes the folder, createdAt, current index and repeat mode set just
        // above. Items are compared with equals.
        final Playlist copy = Playlist.fromJson(playlist.toJson());
        assertEquals(playlist.toJson(), copy.toJson());
        assertEquals(playlist.items, copy.items);
        assertTrue(copy.isSameAs(playlist));
    }

    @Test
    public void playlistFilesExpandIntoTheAddressesTheyList() throws Exception {
        try (TestServer server = new TestServer()) {
            // The M3U body has an EXTINF line and a blank line, and neither may appear in the
            // result. The two URLs must come back in order with their query string intact. From
            // the PLS body only File1 counts, not Title1.
            server.answer("/a.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,One\nhttp://one/stream?a=b\n\nhttp://two/\n")
                    .answer("/b.pls", "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=http://three/\nTitle1=Three\n");
            assertEquals(Arrays.asList("http://one/stream?a=b", "http://two/"),
                    Radio25163_PlaylistManager.resolve(server.url("/a.m3u")));
            assertEquals(Collections.singletonList("http://three/"), Radio25163_PlaylistManager.resolve(server.url("/b.pls")));
            // A playlist file that can't be read stands for itself, and so does any other entry.
            assertEquals(Collections.singletonList(server.url("/gone.m3u")),
                    Radio25163_PlaylistManager.resolve(server.url("/gone.m3u")));
            assertEquals(Collections.singletonList("tone.mp3"), Radio25163_PlaylistManager.resolve("tone.mp3"));
        }
    }
}
