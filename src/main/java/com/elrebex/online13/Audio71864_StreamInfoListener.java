/*
 * Binds a metadata load to one AudioItem. A loaded result is shown via showTrackInfo with that
 * item. An error only records its string on the activity, and only for the codes checked in
 * onTrackError.
 */
package com.elrebex.online13;

final class Audio71864_StreamInfoListener implements MetadataTask.AudioListener
{
    final Audio71864 audio;
    final AudioItem item;

    Audio71864_StreamInfoListener( Audio71864 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(StreamMetadata result)
    {
        this.audio.showTrackInfo(this.item, result);
        return;
    }

    @Override
    public final void onTrackError(String s, int i)
    {
        // Only failure codes -1 and -3 record the string. Other codes leave lastBadHtml unchanged.
        if((i == -1) || (i == -3)) this.audio.lastBadHtml = s;
    }
}
