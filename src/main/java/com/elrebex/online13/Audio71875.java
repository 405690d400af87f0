package com.elrebex.online13;

import android.content.Intent;

/**
 * The audio screen of Audio71875's playlist, kept as JSON by Audio71875_PlaylistManager.
 */
public class Audio71875 extends AudioActivity {

    private static final String PLAYLIST_FILE = "Audio71875_playlist.json";

    public Audio71875() {
        super(PLAYLIST_FILE, "Audio71875/playlist",
                R.array.Audio71875_track_files, R.array.Audio71875_track_titles,
                R.array.Audio71875_track_descriptions, R.array.Audio71875_track_types,
                R.string.Audio71875_activity_title, R.layout.audio_list_row_audio71875);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio71875_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Class<?> getManagerClass() {
        return Audio71875_PlaylistManager.class;
    }

    @Override
    String getManagerPrefix() {
        return Audio71875_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio71875_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio71875_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isManagerLoading() {
        return Audio71875_PlaylistManager.isLoading(this);
    }

    @Override
    boolean isManagerSaving() {
        return Audio71875_PlaylistManager.isSaving(this);
    }

    @Override
    MetadataTask.AudioListener streamListener(AudioItem item) {
        return new TrackInfoResultListener(this, item);
    }

    @Override
    TrackInfoCallback tagListener(AudioItem item) {
        return new TrackInfoMetadataCallback(this, item);
    }

    @Override
    Runnable unreadableFileFallback(AudioItem item) {
        return new Audio71875_TrackInfoFallback(this, item);
    }

    @Override
    Runnable noItemRunnable() {
        return new TrackInfoToastRunnable(this);
    }
}
