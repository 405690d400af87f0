/*
 * The listener keeps the item and the screen it was built with; onTrackLoaded shows the result for
 * that item, and onTrackError may keep the HTML in lastBadTrackInfoHtml.
 */
package com.elrebex.online13;

/**
 * Receives metadata results for one item of an Audio71856.
 */
final class Audio71856_StreamInfoListener
        implements MetadataTask.AudioListener
{
    final Audio71856 activity;
    final AudioItem item;

    Audio71856_StreamInfoListener(Audio71856 audio, AudioItem item)
    {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(StreamMetadata metadata)
    {
        this.activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onTrackError(String html, int code)
    {
        switch (code)
        {
            // Only codes -1 and -3 keep the returned HTML. Every other code is ignored.
            case -1:
            case -3:
                // As the last case, it needs no break to leave the switch.
                this.activity.lastBadTrackInfoHtml = html;
        }
    }
}
