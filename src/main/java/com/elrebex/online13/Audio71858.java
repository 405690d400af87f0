/*
 * AudioActivity subclass that binds the shared audio screen to its own resources and to
 * Audio71858_PlaylistManager. The constructor hands the base class the playlist file, a path and
 * the track resource arrays. The overrides route the loading and saving checks, the current
 * playlist and the broadcast prefix to the manager's static methods. The factory methods supply
 * the Audio71858 callbacks for stream metadata, tag reading, unreadable files and the failure
 * case.
 */
package com.elrebex.online13;

import android.content.Intent;

/**
 * The audio screen of Audio71858's playlist, kept as JSON by Audio71858_PlaylistManager.
 */
public class Audio71858 extends AudioActivity {

    private static final String PLAYLIST_FILE = "Audio71858_playlist.json";

    public Audio71858() {
        // The title resource follows the name AndromoActivity looks up for drawer rows: the
        // class's simple name plus _activity_title.
        super(PLAYLIST_FILE, "Audio71858/playlist",
                R.array.Audio71858_track_files, R.array.Audio71858_track_titles,
                R.array.Audio71858_track_descriptions, R.array.Audio71858_track_types,
                R.string.Audio71858_activity_title, R.layout.audio_list_row_audio71858);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio71858_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Class<?> getManagerClass() {
        return Audio71858_PlaylistManager.class;
    }

    @Override
    String getManagerPrefix() {
        return Audio71858_PlaylistManager.getBroadcastPrefix();
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio71858_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio71858_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isManagerLoading() {
        return Audio71858_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSaving() {
        return Audio71858_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    MetadataTask.AudioListener streamListener(AudioItem item) {
        // Each call builds a new listener bound to this screen and the given item.
        return new Audio71858_StreamInfoListener(this, item);
    }

    @Override
    TrackInfoCallback tagListener(AudioItem item) {
        return new Audio71858_TrackInfoListener(this, item);
    }

    @Override
    Runnable unreadableFileFallback(AudioItem item) {
        return new Audio71858_TrackInfoFallback(this, item);
    }

    @Override
    Runnable noItemRunnable() {
        return new Audio71858_TrackInfoFailure(this);
    }

    // The track info callbacks call these under their own names.

    void prepareTrackInfoView() {
        dismissTrackInfoPopup();
    }

    void updateTrackInfoView() {
        refreshTrackInfoViews();
    }
}
