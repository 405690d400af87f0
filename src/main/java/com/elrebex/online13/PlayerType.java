/*
 * A single mode for how the audio screens play their tracks.
 */
package com.elrebex.online13;

/**
 * How the audio screens play their tracks: STREAM plays each track from where it is.
 */
public enum PlayerType {
    STREAM
}
