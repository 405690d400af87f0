package com.elrebex.online13;

/**
 * Passes results back to Audio71875. On error, the raw data is kept only for codes -3 and -1.
 */
final class TrackInfoResultListener implements DownloadListener2.ResultListener {
	final Audio71875 audio;
	final AudioItem item;
	
	TrackInfoResultListener(final Audio71875 audio, final AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(final LoadResult result) {
		Audio71875.access$3300(this.audio, this.item, result);
	}

	@Override
	public final void onError(final String strData, final int errorCode) {
		// Any other error code leaves lastBadHtml unchanged.
		if (errorCode == -3 || errorCode == -1) {
			this.audio.lastBadHtml = strData;
		}
	}
}
