package com.elrebex.online13;

final class Audio71866$16
  implements DownloadListener2.ResultListener
{
  final Audio71866 outer;
  final AudioItem item;

  Audio71866$16(Audio71866 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onResult(LoadResult result)
  {
    this.outer.showTrackInfo(this.item, result);
  }

  @Override
  public final void onStatus(String result, int status)
  {
    // Only statuses -3 and -1 keep the returned text; any other status leaves lastBadTrackInfoHtml
    // unchanged.
    if ((status == -3) || (status == -1))
    {
      outer.lastBadTrackInfoHtml = result;
    }
  }
}
