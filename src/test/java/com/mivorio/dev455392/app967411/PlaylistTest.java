package com.mivorio.dev455392.app967411;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The playlist rules Audio526565 and AudioService rely on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final Playlist.AdvanceReason NEXT = Playlist.AdvanceReason.MANUAL;
    private static final Playlist.AdvanceReason ENDED = Playlist.AdvanceReason.TRACK_ENDED;

    private static AudioItem item(String url, AudioItem.Source source) {
        return new AudioItem(url, url, null, source);
    }

    private static Playlist playlist(String id, AudioItem... items) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Test");
        String[] files = new String[items.length], types = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            files[i] = items[i].url;
            types[i] = items[i].source == AudioItem.Source.ASSET ? "asset" : items[i].source == AudioItem.Source.STREAM ? "stream" : "file";
        }
        return expander.expand(files, files, new String[0], types).build();
    }

    private static Playlist four(Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
        Playlist p = playlist("Screen", item("a", AudioItem.Source.ASSET), item("b", AudioItem.Source.ASSET),
                item("c", AudioItem.Source.ASSET), item("d", AudioItem.Source.ASSET));
        p.repeatMode = repeat;
        p.shuffleMode = shuffle;
        return p;
    }

    @Test
    public void sequentialAdvanceAndPreviousFollowTheRepeatMode() {
        Playlist off = four(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        assertTrue(off.advance(NEXT));
        assertEquals(0, off.currentIndex());
        assertFalse(off.previous());
        assertEquals(0, off.currentIndex());
        assertTrue(off.advance(ENDED) && off.advance(NEXT) && off.advance(NEXT));
        assertEquals(3, off.currentIndex());
        assertFalse(off.advance(ENDED));
        assertEquals(3, off.currentIndex());
        assertTrue(off.previous());
        assertEquals(2, off.currentIndex());

        Playlist one = four(Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
        one.setCurrentIndex(3);
        assertTrue(one.advance(ENDED));
        assertEquals(3, one.currentIndex());
        assertFalse(one.advance(NEXT));
        one.setCurrentIndex(1);
        assertTrue(one.advance(NEXT));
        assertEquals(2, one.currentIndex());

        Playlist all = four(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
        all.setCurrentIndex(3);
        assertTrue(all.advance(ENDED));
        assertEquals(0, all.currentIndex());
        assertTrue(all.previous());
        assertEquals(3, all.currentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOncePerRound() {
        Playlist all = four(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SHUFFLE);
        all.setCurrentIndex(2);
        all.shuffle();
        for (int round = 0; round < 3; round++) {
            Set<Integer> played = new HashSet<>();
            for (int i = 0; i < 4; i++) {
                played.add(all.currentIndex());
                int before = all.currentIndex();
                assertTrue(all.advance(NEXT));
                assertTrue(all.previous());
                assertEquals(before, all.currentIndex());
                all.advance(NEXT);
            }
            assertEquals(Set.of(0, 1, 2, 3), played);
            assertEquals(2, all.currentIndex());
        }

        // Shuffled while a track plays: the round starts at it, so every other track still follows
        Playlist off = four(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        off.setCurrentIndex(1);
        off.shuffle();
        List<Integer> played = new ArrayList<>();
        while (off.advance(NEXT))
            played.add(off.currentIndex());
        assertEquals(3, played.size());
        assertEquals(Set.of(0, 2, 3), new HashSet<>(played));
    }

    @Test
    public void currentIndexIsValidOrNone() {
        Playlist p = four(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        assertEquals(-1, p.currentIndex());
        assertNull(p.currentItem());
        p.setCurrentIndex(1);
        p.setCurrentIndex(4);
        p.setCurrentIndex(-1);
        assertEquals(1, p.currentIndex());
        assertEquals("b", p.currentItem().url);
        p.currentIndex = 9;
        assertEquals(-1, p.currentIndex());
        assertNull(p.getItem(4));
        assertFalse(p.isValidIndex(-1));
    }

    @Test
    public void identityAndLookups() {
        AudioItem asset = item("a.wav", AudioItem.Source.ASSET);
        AudioItem remote = item("http://media.example.com/a.mp3", AudioItem.Source.FILE);
        Playlist p = playlist("Screen", asset, remote, item("", AudioItem.Source.FILE));
        Playlist sameTracks = playlist("Screen", asset, remote, item("", AudioItem.Source.FILE));
        Playlist fewer = playlist("Screen", asset, remote);
        Playlist other = playlist("Other", asset, remote, item("", AudioItem.Source.FILE));

        assertTrue(p.isSamePlaylist(fewer) && p.matches(sameTracks) && p.isSameInstance(p));
        assertFalse(p.isSamePlaylist(other) || p.matches(fewer) || p.matches(other) || p.isSameInstance(sameTracks));

        assertEquals(1, p.indexOf(item("http://media.example.com/a.mp3", AudioItem.Source.FILE)));
        assertEquals(-1, p.indexOf(item("http://media.example.com/a.mp3", AudioItem.Source.STREAM)));
        assertEquals(-1, p.indexOf(AudioItem.empty()));
        assertEquals(1, p.indexOfUrl("http://media.example.com/a.mp3"));
        assertEquals(-1, p.indexOfUrl("http://media.example.com/b.mp3"));

        assertEquals("a.wav", p.urlAt(0));
        assertNull(p.urlAt(3));
        assertTrue(p.isPlayable(0) && p.isPlayable(1));
        assertFalse(p.isPlayable(2) || p.isPlayable(3));
    }

    /** A screen whose arrays hold no feed builds its playlist at once, named after itself. */
    @Test
    public void nonExpandablePlaylistIsBuiltSynchronously() {
        Activity screen = Robolectric.buildActivity(Audio526540.class).create().get();
        assertFalse(Playlist.isExpandable(screen, R.array.Audio526540_track_types, R.array.Audio526540_track_files));
        assertTrue(Playlist.isExpandable(screen, R.array.Audio526565_track_types, R.array.Audio526565_track_files));

        Playlist p = new Playlist.PlaylistExpander(screen).withResources(screen, R.array.Audio526540_track_files,
                R.array.Audio526540_track_titles, R.array.Audio526540_track_descriptions, R.array.Audio526540_track_types).build();
        assertEquals(Audio526540.class.getName(), p.id);
        assertEquals("Audio526540", p.folder);
        assertEquals(4, p.size());
        assertEquals("Bell", p.getItem(1).title);
        assertEquals("A low bell.", p.getItem(1).description);
        assertSame(AudioItem.Source.ASSET, p.getItem(1).source);
        assertSame(AudioItem.Source.FILE, p.getItem(2).source);
        assertSame(AudioItem.Source.STREAM, p.getItem(3).source);
        assertTrue(p.getItem(3).source.isLive() && !p.getItem(2).source.isLive());
    }

    @Test
    public void corruptFileFailsToLoad() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (FileOutputStream out = context.openFileOutput("corrupt.json", Context.MODE_PRIVATE)) {
            out.write("{\"id\": \"Screen\", \"items\": [".getBytes("UTF-8"));
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "corrupt.json");
        assertTrue(loader.hasFailed());
        assertFalse(loader.isCancelled());
        assertNull(loader.getPlaylist(context));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://radio.example.com:8000/", "Radio", "Live", AudioItem.Source.STREAM);
        item.artist = "Artist";
        item.year = "2001";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();
        assertEquals(List.of(item.url, item.title, item.description, item.artist, item.year), List.of(copy.url, copy.title, copy.description, copy.artist, copy.year));
        assertNull(copy.album);
        assertSame(AudioItem.Source.STREAM, copy.source);
        assertTrue(copy.isSameAs(item));
    }
}
