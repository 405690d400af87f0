/*
 * An AudioActivity built from its own playlist file, resource arrays and row layout. It answers
 * every base-class hook either by calling a static method of Audio71872_PlaylistManager or by
 * creating a callback bound to this activity and one item.
 */
package com.elrebex.online13;

import android.content.Intent;

/**
 * The audio screen of Audio71872's playlist, kept as JSON by Audio71872_PlaylistManager.
 */
public class Audio71872 extends AudioActivity {

    private static final String PLAYLIST_FILE = "Audio71872_playlist.json";

    public Audio71872() {
        super(PLAYLIST_FILE, "Audio71872/playlist",
                R.array.Audio71872_track_files, R.array.Audio71872_track_titles,
                R.array.Audio71872_track_descriptions, R.array.Audio71872_track_types,
                R.string.Audio71872_activity_title, R.layout.audio_list_row_audio71872);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio71872_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Class<?> getManagerClass() {
        return Audio71872_PlaylistManager.class;
    }

    @Override
    String getManagerPrefix() {
        return Audio71872_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio71872_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio71872_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isManagerLoading() {
        // Uses the manager's plain isLoading and isSaving checks, where Audio71868 uses the
        // loading-or-expanding variants.
        return Audio71872_PlaylistManager.isLoading(this);
    }

    @Override
    boolean isManagerSaving() {
        return Audio71872_PlaylistManager.isSaving(this);
    }

    /**
     * Each factory returns a new object on every call, so every lookup keeps its own item.
     */
    @Override
    MetadataTask.AudioListener streamListener(AudioItem item) {
        return new Audio71872_StreamInfoListener(this, item);
    }

    @Override
    TrackInfoCallback tagListener(AudioItem item) {
        return new Audio71872_TrackInfoListener(this, item);
    }

    @Override
    Runnable unreadableFileFallback(AudioItem item) {
        return new Audio71872_TrackInfoFallback(this, item);
    }

    /**
     * The failure runnable holds only the activity, since it shows a toast and fills no item
     * fields.
     */
    @Override
    Runnable noItemRunnable() {
        return new Audio71872_TrackInfoFailure(this);
    }
}
