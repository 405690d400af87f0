/*
 * Passes metadata results for one AudioItem to its Audio71860 owner, which shows the track info.
 */
package com.elrebex.online13;

final class TrackAudioListener implements MetadataTask.AudioListener {

  final Audio71860 owner;
  final AudioItem item;

  TrackAudioListener(Audio71860 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public void onTrackLoaded(StreamMetadata metadata) { owner.showTrackInfo(item, metadata); }

  @Override
  public void onTrackError(String errorSource, int errorCode) {
    // Only codes -3 and -1 store the error source in lastBadHtml; any other code is ignored.
    if (errorCode == -3 ||
        errorCode == -1) {
      owner.lastBadHtml = errorSource;
    }
  }
}
