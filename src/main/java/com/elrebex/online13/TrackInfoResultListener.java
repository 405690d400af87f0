/*
 * On a lookup result it hands the track and result to showTrackInfo; error codes -1 and -3 keep
 * the returned text in lastBadHtml, and other codes are ignored.
 */
package com.elrebex.online13;

final class TrackInfoResultListener implements MetadataTask.AudioListener {
	final Audio71875 audio;
	final AudioItem item;
	
	TrackInfoResultListener(final Audio71875 audio, final AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(final StreamMetadata result) {
		this.audio.showTrackInfo(this.item, result);
	}

	@Override
	public final void onTrackError(final String strData, final int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			this.audio.lastBadHtml = strData;
		}
	}
}
