/*
 * Callbacks for a voice player's readiness, playback start and end, and failure.
 */
package jp.co.obraria.appli.android.lsnevoiceplayer;

public interface IVoicePlayerDelegate {
	void onPlaybackFinished();

	void onReadyToPlay(boolean didDownload);

	void willStartPlaying();

	void didFailToPrepare();
}
