/*
 * Activity subclass that sets up the shared AudioActivity with this playlist's file name, key,
 * resource arrays, title and row layout. Every playlist operation is routed to static methods of
 * Audio71859_PlaylistManager. It also builds the four per-item callbacks the base class uses when
 * showing track info: a stream metadata listener, a tag listener, a fallback for unreadable files
 * and a failure runnable. The three package-private methods at the end give those callbacks other
 * names for base-class track-info helpers.
 */
package com.elrebex.online13;

import android.content.Intent;

/**
 * The audio screen of Audio71859's playlist, kept as JSON by Audio71859_PlaylistManager.
 */
public class Audio71859 extends AudioActivity {

    /**
     * Passed to the base constructor as the name of the JSON playlist file.
     */
    private static final String PLAYLIST_FILE = "Audio71859_playlist.json";

    public Audio71859() {
        super(PLAYLIST_FILE, "Audio71859/playlist",
                R.array.Audio71859_track_files, R.array.Audio71859_track_titles,
                R.array.Audio71859_track_descriptions, R.array.Audio71859_track_types,
                R.string.Audio71859_activity_title, R.layout.audio_list_row_audio71859);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio71859_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Class<?> getManagerClass() {
        return Audio71859_PlaylistManager.class;
    }

    @Override
    String getManagerPrefix() {
        return Audio71859_PlaylistManager.getPackagePrefix();
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio71859_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio71859_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isManagerLoading() {
        return Audio71859_PlaylistManager.isLoading(this);
    }

    @Override
    boolean isManagerSaving() {
        // Reports true while the manager is either saving or expanding, not only while saving.
        return Audio71859_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    MetadataTask.AudioListener streamListener(AudioItem item) {
        return new Audio71859_StreamInfoListener(this, item);
    }

    @Override
    TrackInfoCallback tagListener(AudioItem item) {
        return new Audio71859_TrackInfoListener(this, item);
    }

    @Override
    Runnable unreadableFileFallback(AudioItem item) {
        return new Audio71859_TrackInfoFallback(this, item);
    }

    @Override
    Runnable noItemRunnable() {
        return new Audio71859_TrackInfoFailure(this);
    }

    // The track info callbacks call these under their own names.

    void disableMenuItems() {
        // Only clears the track info; no menu item is touched here.
        clearTrackInfo();
    }

    void enableMenuItems() {
        // Only dismisses the track info popup.
        dismissTrackInfoPopup();
    }

    void setupTrackInfoDialog() {
        refreshTrackInfoViews();
    }
}
