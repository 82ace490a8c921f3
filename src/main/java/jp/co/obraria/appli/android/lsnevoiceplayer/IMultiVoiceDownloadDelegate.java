/*
 * Callback told whether a download of several voices succeeded.
 */
package jp.co.obraria.appli.android.lsnevoiceplayer;

public interface IMultiVoiceDownloadDelegate {
	void onDownloadFinished(boolean success);
}
