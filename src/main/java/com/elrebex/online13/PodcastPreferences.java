/*
 * Reads the player type from a private preferences file named PREFS_NAME. The type is kept under
 * KEY_PLAYER_TYPE as the enum constant's name.
 */
package com.elrebex.online13;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The audio player settings kept in the app's preferences.
 */
public final class PodcastPreferences {

    static final String PREFS_NAME = "com.elrebex.online13.PodcastPreferences";
    static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /**
     * The stored player type, STREAM when none is stored or the stored name is not a PlayerType.
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String name = prefs.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        // Matching names by hand, instead of calling PlayerType.valueOf, means an unknown or
        // renamed stored name falls through to STREAM rather than throwing
        // IllegalArgumentException.
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}
