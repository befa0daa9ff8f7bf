package com.mivorio.dev455392.app967411;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.nio.file.Files;
import java.util.*;

import static com.mivorio.dev455392.app967411.AudioItem.Source.*;
import static com.mivorio.dev455392.app967411.Playlist.AdvanceReason.*;
import static com.mivorio.dev455392.app967411.Playlist.RepeatMode.*;
import static com.mivorio.dev455392.app967411.Playlist.ShuffleMode.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /** types: "asset", "file" or "stream" per url. */
    private static Playlist list(String id, String types, String... urls) {
        return new Playlist.PlaylistExpander(id, "T").expand(urls, urls, new String[0], types.split(" ")).build();
    }

    private static Playlist four(Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle, int current) {
        Playlist p = list("S", "asset file file asset", "a", "b", "c", "d");
        p.repeatMode = repeat;
        p.shuffleMode = shuffle;
        p.setCurrentIndex(current);
        return p;
    }

    /** Moves n next, e track ended, p previous: the index after each, "-" if refused. */
    private static String walk(Playlist p, String moves) {
        StringBuilder out = new StringBuilder();
        for (char c : moves.toCharArray())
            out.append((c == 'p' ? p.previous() : p.advance(c == 'n' ? MANUAL : TRACK_ENDED)) ? p.currentIndex() : "-");
        return out.toString();
    }

    @Test
    public void sequentialAdvanceAndPreviousFollowTheRepeatMode() {
        assertEquals("0-123-2", walk(four(OFF, SEQUENTIAL, -1), "npnnnep"));
        assertEquals("3-233", walk(four(ONE_TRACK, SEQUENTIAL, 3), "enpne"));
        assertEquals("0103", walk(four(ALL_TRACKS, SEQUENTIAL, 3), "enpp"));
    }

    @Test
    public void shufflePlaysEveryTrackOncePerRound() {
        Playlist all = four(ALL_TRACKS, SHUFFLE, 2);
        all.shuffle();
        for (int round = 0; round < 3; round++) {
            String played = walk(all, "nnnn");
            assertTrue(played, played.matches("[0-3]{3}2") && played.chars().distinct().count() == 4 && walk(all, "np").endsWith("2"));
        }
        // Shuffled mid-track: the round starts at it, all others follow
        Playlist off = four(OFF, SHUFFLE, 1);
        off.shuffle();
        String played = walk(off, "nnnn");
        assertTrue(played, played.matches("[023]{3}-") && played.chars().distinct().count() == 4);
    }

    @Test
    public void indexIdentityAndLookups() {
        String url = "http://m.example.com/a.mp3", t = "asset file file";
        Playlist p = list("S", t, "a.wav", url, "");
        assertNull(p.currentItem());
        p.setCurrentIndex(1);
        p.setCurrentIndex(3);
        p.setCurrentIndex(-1);
        assertEquals(url, p.currentItem().url);
        p.currentIndex = 9;
        assertEquals(-1, p.currentIndex());
        Playlist copy = list("S", t, "a.wav", url, "");
        assertTrue(p.isSamePlaylist(list("S", "asset", "x")) && p.matches(copy) && p.isSameInstance(p) && !p.isSameInstance(copy));
        assertFalse(p.isSamePlaylist(list("O", t, "a.wav", url, "")) || p.matches(list("S", "asset stream file", "a.wav", url, "")));
        assertEquals(List.of(1, -1, -1, 1, -1), List.of(p.indexOf(new AudioItem(url, null, null, FILE)),
                p.indexOf(new AudioItem(url, null, null, STREAM)), p.indexOf(AudioItem.empty()), p.indexOfUrl(url), p.indexOfUrl("b")));
        assertTrue(p.isPlayable(0) && p.isPlayable(1) && !p.isPlayable(2) && !p.isPlayable(3) && p.urlAt(0).equals("a.wav") && p.urlAt(3) == null);
    }

    /** A screen without a feed builds its playlist at once, named after itself. */
    @Test
    public void nonExpandablePlaylistIsBuiltSynchronously() {
        Activity screen = Robolectric.buildActivity(Audio526540.class).create().get();
        assertFalse(Playlist.isExpandable(screen, R.array.Audio526540_track_types, R.array.Audio526540_track_files));
        Playlist p = new Playlist.PlaylistExpander(screen).withResources(screen, R.array.Audio526540_track_files,
                R.array.Audio526540_track_titles, R.array.Audio526540_track_descriptions, R.array.Audio526540_track_types).build();
        assertEquals(List.of(Audio526540.class.getName(), "Audio526540", 4), List.of(p.id, p.folder, p.size()));
        assertEquals(List.of("Bell", "A low bell.", ASSET, FILE), List.of(p.getItem(1).title, p.getItem(1).description, p.getItem(1).source, p.getItem(2).source));
        assertTrue(p.getItem(3).source.isLive() && !p.getItem(2).source.isLive());
    }

    @Test
    public void corruptFileIsAnErrorLoading() throws Exception {
        AppHost host = new AppHost();
        Files.write(host.app.getFileStreamPath("bad.json").toPath(), "{\"items\": [".getBytes());
        host.start(Audio526643_PlaylistManager.buildLoadIntent(host.app, "bad.json"));
        host.settle();
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio526643_PlaylistManager.getStatus(host.app));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://radio.example.com:8000/", "Radio", "Live", STREAM);
        item.artist = "Artist";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertEquals(Arrays.asList(item.url, "Radio", "Live", "Artist", null, STREAM),
                Arrays.asList(copy.url, copy.title, copy.description, copy.artist, copy.album, copy.source));
    }
}
