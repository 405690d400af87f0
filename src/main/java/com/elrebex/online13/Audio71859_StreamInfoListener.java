/*
 * Per-item listener for a metadata load. On success it calls showTrackInfo on the activity with
 * the captured item. Certain error codes store the response in the activity's lastBadHtml, and all
 * other errors are dropped.
 */
package com.elrebex.online13;

/**
 * Binds a metadata request to the AudioItem it was made for, so the result is shown against that
 * item.
 */
final class Audio71859_StreamInfoListener
  implements MetadataTask.AudioListener
{
  final Audio71859 activity;
  final AudioItem item;

  Audio71859_StreamInfoListener(Audio71859 audio, AudioItem audioItem)
  {
    this.activity = audio;
    this.item = audioItem;
  }

  @Override
  public final void onTrackLoaded(StreamMetadata metadata)
  {
    this.activity.showTrackInfo(this.item, metadata);
  }

  @Override
  public final void onTrackError(String response, int code)
  {
    // the response is kept only for error codes -3 and -1
    if ((code == -3) || (code == -1))
      this.activity.lastBadHtml = response;
  }
}
