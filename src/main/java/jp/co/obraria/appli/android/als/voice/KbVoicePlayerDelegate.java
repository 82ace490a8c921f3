/*
 * Adapter that receives voice-player and batch-download callbacks and forwards each one to a
 * native method. It passes the two opaque handles given at construction unchanged. Java never
 * reads the handles; they only identify the native receiver. Download completion carries only the
 * listener handle, so a delegate built with a player handle of 0 is usable for downloads.
 */
package jp.co.obraria.appli.android.als.voice;

import jp.co.obraria.appli.android.lsnevoiceplayer.IMultiVoiceDownloadDelegate;
import jp.co.obraria.appli.android.lsnevoiceplayer.IVoicePlayerDelegate;

public class KbVoicePlayerDelegate implements
        IVoicePlayerDelegate,
        IMultiVoiceDownloadDelegate {

    /**
     * Stored unchanged and passed back to native code on every callback.
     */
    private long _nativePlayer;
    private long _nativeListener;

    public KbVoicePlayerDelegate(long nativePlayer, long nativeListener) {
        _nativePlayer = nativePlayer;
        _nativeListener = nativeListener;
    }

    @Override
    public void onPlaybackFinished() {
        onPlaybackFinishedNative(_nativePlayer, _nativeListener);
    }

    @Override
    public void onReadyToPlay(boolean didDownload) {
        onReadyToPlayNative(_nativePlayer, _nativeListener, didDownload);
    }

    @Override
    public void willStartPlaying() {
        willStartPlayingNative(_nativePlayer, _nativeListener);
    }

    @Override
    public void didFailToPrepare() {
        didFailToPrepareNative(_nativePlayer, _nativeListener);
    }

    @Override
    public void onDownloadFinished(boolean success) {
        // Only the listener handle is passed here, which is why fetchMultipleFiles can construct
        // this delegate with a player handle of 0.
        onDownloadFinishedNative(_nativeListener, success);
    }

    private native void onPlaybackFinishedNative(long nativePlayer, long nativeListener);

    private native void onReadyToPlayNative(long nativePlayer, long nativeListener, boolean didDownload);

    private native void willStartPlayingNative(long nativePlayer, long nativeListener);

    private native void didFailToPrepareNative(long nativePlayer, long nativeListener);

    private native void onDownloadFinishedNative(long nativeListener, boolean success);
}
