/*
 * Binds a metadata load to one AudioItem. A loaded result is shown via outer's showTrackInfo with
 * that item, and a failure only stores its text in a field on outer for two statuses.
 */
package com.elrebex.online13;

final class Audio71866_StreamInfoListener
  implements MetadataTask.AudioListener
{
  final Audio71866 outer;
  final AudioItem item;

  Audio71866_StreamInfoListener(Audio71866 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackLoaded(StreamMetadata result)
  {
    this.outer.showTrackInfo(this.item, result);
  }

  @Override
  public final void onTrackError(String result, int status)
  {
    // Only statuses -3 and -1 keep the returned text; any other status leaves lastBadTrackInfoHtml
    // unchanged.
    if ((status == -3) || (status == -1))
    {
      outer.lastBadTrackInfoHtml = result;
    }
  }
}
