/*
 * An AudioActivity set up with its own playlist file, resource arrays and row layout. Every hook
 * the base class asks for is either handed to the static methods of Audio71868_PlaylistManager or
 * answered with a new callback bound to this activity and one item. The static helpers at the end
 * wrap instance methods, so the track info callbacks can reach them by their own names.
 */
package com.elrebex.online13;

import android.content.Intent;

/**
 * The audio screen of Audio71868's playlist, kept as JSON by Audio71868_PlaylistManager.
 */
public class Audio71868 extends AudioActivity {

    /**
     * Passed to the superclass as the first constructor argument, next to the
     * "Audio71868/playlist" path.
     */
    private static final String PLAYLIST_FILE = "Audio71868_playlist.json";

    public Audio71868() {
        // The four arrays for files, titles, descriptions and types are passed together, followed
        // by the screen title and the row layout.
        super(PLAYLIST_FILE, "Audio71868/playlist",
                R.array.Audio71868_track_files, R.array.Audio71868_track_titles,
                R.array.Audio71868_track_descriptions, R.array.Audio71868_track_types,
                R.string.Audio71868_activity_title, R.layout.audio_list_row_audio71868);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio71868_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Class<?> getManagerClass() {
        return Audio71868_PlaylistManager.class;
    }

    @Override
    String getManagerPrefix() {
        return Audio71868_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio71868_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio71868_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isManagerLoading() {
        // Unlike Audio71872, this activity uses the manager's loading-or-expanding and
        // saving-or-expanding checks rather than the plain loading and saving ones.
        return Audio71868_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSaving() {
        return Audio71868_PlaylistManager.isSavingOrExpanding(this);
    }

    /**
     * Each call builds a fresh listener, so every lookup keeps the item it was started for.
     */
    @Override
    MetadataTask.AudioListener streamListener(AudioItem item) {
        return new Audio71868_StreamInfoListener(this, item);
    }

    @Override
    TrackInfoCallback tagListener(AudioItem item) {
        return new Audio71868_TrackInfoListener(this, item);
    }

    @Override
    Runnable unreadableFileFallback(AudioItem item) {
        return new Audio71868_TrackInfoFallback(this, item);
    }

    @Override
    Runnable noItemRunnable() {
        // No item is passed, because the failure path shows only a toast and fills no fields.
        return new Audio71868_TrackInfoFailure(this);
    }

    // The track info callbacks call these under their own names.

    static void resetTrackInfo(Audio71868 audio) {
        audio.clearTrackInfo();
    }

    static void prepareTrackInfoDialog(Audio71868 audio) {
        audio.dismissTrackInfoPopup();
    }

    static void updateTrackInfoFields(Audio71868 audio) {
        audio.refreshTrackInfoViews();
    }
}
