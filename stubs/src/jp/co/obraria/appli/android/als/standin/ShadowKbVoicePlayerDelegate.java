/*
 * Stand-in for the game's native library: the natives of KbVoicePlayerDelegate, recorded in
 * NativeSide.
 */
package jp.co.obraria.appli.android.als.standin;

import jp.co.obraria.appli.android.als.voice.KbVoicePlayerDelegate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(KbVoicePlayerDelegate.class)
public class ShadowKbVoicePlayerDelegate {
    @Implementation
    protected void onPlaybackFinishedNative(long nativePlayer, long nativeListener) {
        NativeSide.record("onPlaybackFinishedNative", nativePlayer, nativeListener);
    }

    @Implementation
    protected void onReadyToPlayNative(long nativePlayer, long nativeListener, boolean didDownload) {
        NativeSide.record("onReadyToPlayNative", nativePlayer, nativeListener, didDownload);
    }

    @Implementation
    protected void willStartPlayingNative(long nativePlayer, long nativeListener) {
        NativeSide.record("willStartPlayingNative", nativePlayer, nativeListener);
    }

    @Implementation
    protected void didFailToPrepareNative(long nativePlayer, long nativeListener) {
        NativeSide.record("didFailToPrepareNative", nativePlayer, nativeListener);
    }

    @Implementation
    protected void onDownloadFinishedNative(long nativeListener, boolean success) {
        NativeSide.record("onDownloadFinishedNative", nativeListener, success);
    }
}
