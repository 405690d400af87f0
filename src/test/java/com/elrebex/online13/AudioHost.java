/*
 * Prepares the Robolectric host for the audio tests before each one runs. It clears the
 * process-wide singletons and static playlists, starts one StreamServer on a fixed port for the
 * whole JVM, marks storage as mounted and the network as connected Wi-Fi, and tells the media
 * shadows about every MEDIA entry. CONTENT maps known file names to their bytes. nameOf and
 * byContent use it to turn a file descriptor or an absolute path back into a MEDIA name, so find
 * gives the same duration whether the player opened an asset, a cached copy or a URL.
 */
package com.elrebex.online13;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.elrebex.online13.stub.StreamServer;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part for audio: Robolectric decodes no sound, so its MediaPlayer and
 * MediaMetadataRetriever are told what each bundled or served audio file holds (duration and
 * tags). Files are known by their content, whether opened as an asset, a file or a url.
 */
final class AudioHost {

    /** name, duration in ms, title, artist, album, year */
    private static final String[][] MEDIA = {
            {"morning_tone.ogg", "2000", "Morning Tone", "Studio 13", "Test Tones", "2024"},
            {"evening_tone.ogg", "2000", "Evening Tone", "Studio 13", "Test Tones", "2024"},
            {"night_tone.ogg", "1500", "Night Tone", "Studio 13", "Test Tones", "2024"},
            {"remote.wav", "2000", "Remote Tone", "Tone Host", "Web Tones", "2023"},
            {"stream", "3000", "Radio 13 Live", "", "", ""},
    };

    /** Where the app's playlist finds the stream server. */
    static final int SERVER_PORT = 18713;

    /**
     * Shared by every test in the JVM: it is started once and kept, and tests build the server's
     * URLs from it.
     */
    static StreamServer server;

    /**
     * Maps a file name to its bytes and is refilled on every install; lookups return the first
     * entry in HashMap order whose bytes match.
     */
    private static final Map<String, byte[]> CONTENT = new HashMap<>();

    private AudioHost() {
    }

    /**
     * Starts the app as a new process would, starts the stand-in stream server once, tells the shadows about the media and puts the
     * device on Wi-Fi with its storage mounted.
     */
    static void install() throws IOException {
        // Each test is a new process: the app's and the support library's singletons start empty.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Nulling cacheMaps drops every cache that an earlier test registered.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // Every playlist manager class named with a number in this range has its static Playlist
        // fields cleared, so each screen loads its playlist anew; numbers with no class in the
        // build are skipped by the catch.
        for (int screen = 71852; screen <= 71878; screen++) {
            try {
                Class<?> manager = Class.forName("com.elrebex.online13.Audio" + screen + "_PlaylistManager");
                for (Field field : manager.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && field.getType() == Playlist.class) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            } catch (ReflectiveOperationException e) {
                // not in the build
            }
        }
        // The port is fixed, so the server is started at most once per JVM; later installs reuse
        // it with the same files and status.
        if (server == null) {
            server = StreamServer.start(SERVER_PORT);
            server.setRemoteFile(new File("stubs/server/media/remote.wav"));
            server.setStreamFile(new File("stubs/server/media/stream.wav"));
            server.setStatus(12, 1, 40, 100, 9, 128, "Morning Show");
        }
        // remote.wav is read from the server's media folder, while the other names are looked up
        // in the assets and recorded only when the file exists.
        CONTENT.put("remote.wav", Files.readAllBytes(new File("stubs/server/media/remote.wav").toPath()));
        for (String[] media : MEDIA) {
            File file = new File("src/main/assets", media[0]);
            if (file.isFile()) {
                CONTENT.put(media[0], Files.readAllBytes(file.toPath()));
            }
        }
        // With storage mounted and an active, connected Wi-Fi network, the app sees the device as
        // online with usable storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Any data source opened from a descriptor is named by its content, so an asset opened
        // through its descriptor resolves to its MEDIA name.
        DataSource.setFileDescriptorTransform(AudioHost::nameOf);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String[] media = find(sourceName(source));
            // Only MEDIA entries get a duration, taken from column 1 in ms, with a preparation
            // delay of 0.
            return media == null ? null : new ShadowMediaPlayer.MediaInfo(Integer.parseInt(media[1]), 0);
        });
        for (String[] media : MEDIA) {
            // The .ogg entries are keyed by their bare names, as assets are opened; the others are
            // keyed by the server's URL, for example remote.wav as server.url("/remote.wav") and
            // stream as server.url("/stream").
            DataSource source = DataSource.toDataSource(media[0].contains(".ogg") ? media[0] : server.url("/" + media[0]));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, media[2]);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, media[3]);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, media[4]);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, media[5]);
        }
    }

    /**
     * Maps a source name to its MEDIA row, or null. The absolute path of an existing file is first
     * replaced by the name of the file with the same content, so a downloaded copy of remote.wav
     * under the cache directory still resolves to remote.wav.
     */
    private static String[] find(String name) {
        if (name == null) {
            return null;
        }
        if (name.startsWith("/") && new File(name).isFile()) {
            try {
                name = byContent(Files.readAllBytes(new File(name).toPath()), name);
            } catch (IOException e) {
                return null;
            }
        }
        // Only the last path segment is compared, so both a URL ending in /stream and a bare asset
        // name match their row.
        String last = name.substring(name.lastIndexOf('/') + 1);
        for (String[] media : MEDIA) {
            if (media[0].equals(last)) {
                return media;
            }
        }
        return null;
    }

    private static String sourceName(DataSource source) {
        try {
            // The shadow's DataSource keeps its key in a private field, read here by reflection; a
            // failure gives null, and find then returns no media.
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return (String) field.get(source);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /** An asset's descriptor points into the app's package, so the content is compared there. */
    private static String nameOf(FileDescriptor fd, long offset) {
        try {
            FileChannel channel = new FileInputStream(fd).getChannel();
            for (Map.Entry<String, byte[]> entry : CONTENT.entrySet()) {
                // Each candidate is read afresh at the same offset into a buffer as long as that
                // file, and the whole buffer is compared.
                ByteBuffer buffer = ByteBuffer.allocate(entry.getValue().length);
                channel.read(buffer, offset);
                if (Arrays.equals(entry.getValue(), buffer.array())) {
                    return entry.getKey();
                }
            }
        } catch (IOException e) {
            // not a known file
        }
        // With no match, the name is unique to this descriptor and offset, and find finds no row
        // for it.
        return fd + "@" + offset;
    }

    private static String byContent(byte[] bytes, String otherwise) {
        for (Map.Entry<String, byte[]> entry : CONTENT.entrySet()) {
            if (Arrays.equals(entry.getValue(), bytes)) {
                return entry.getKey();
            }
        }
        return otherwise;
    }
}
