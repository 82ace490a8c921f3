/*
 * Gives native code a Java entry point to one MP3 voice player. The constructor builds an
 * LsneMp3VoicePlayer from the activity context, a URL provider, a decryptor and a delegate that
 * routes callbacks to the native handles. Each instance method forwards one-to-one to that player.
 * The static methods cover batch download and cache clearing without creating a player.
 */
package jp.co.obraria.appli.android.als.voice;

import android.content.Context;

import jp.co.obraria.appli.android.als.AppActivity;
import jp.co.obraria.appli.android.lsnemp3voiceplayer.LsneMp3VoicePlayer;
import jp.co.obraria.appli.android.lsnevoiceplayer.IMultiVoiceDownloadDelegate;
import jp.co.obraria.appli.android.lsnevoiceplayer.IUrlProvider;
import jp.co.obraria.appli.android.lsnevoiceplayer.IVoiceDecryptor;
import jp.co.obraria.appli.android.lsnevoiceplayer.IVoicePlayerDelegate;
import jp.co.obraria.appli.android.lsnevoiceplayer.LsneVoicePlayer;

// Voice プレイヤーラッパークラス
public class LsneMp3VoiceWrapper {

    private LsneVoicePlayer _player;

    public LsneMp3VoiceWrapper(String voiceCode, String voiceUrl, int volume, long nativePlayer, long nativeListener) {
        final Context context = AppActivity.getContext();
        final IUrlProvider provider = new KbUrlProvider();
        final IVoiceDecryptor decryptor = new KbVoiceDecryptor();
        final IVoicePlayerDelegate delegate = new KbVoicePlayerDelegate(nativePlayer, nativeListener);

        _player = new LsneMp3VoicePlayer(context, voiceCode, voiceUrl, volume, provider, decryptor, delegate);
    }

    public static void fetchMultipleFiles(String[] voiceCodes, long nativeListener) {
        final Context context = AppActivity.getContext();
        final IUrlProvider provider = new KbUrlProvider();
        // 0 is passed as the player handle because download completion only uses the listener
        // handle.
        final IMultiVoiceDownloadDelegate delegate = new KbVoicePlayerDelegate(0, nativeListener);

        LsneVoicePlayer.fetchMultipleFiles(context, voiceCodes, provider, delegate);
    }

    public static void clearCache() {
        Context context = AppActivity.getContext();
        LsneVoicePlayer.clearCache(context);
    }

    public void prepare() {
        _player.prepare();
    }

    public void play() {
        _player.play();
    }

    public void stop() {
        _player.stop();
    }

    public void release() {
        _player.release();
    }

    public int getStatusInt() {
        // Returns the enum position, so the numbers native code sees change if VoicePlayerStatus
        // values are reordered.
        return _player.getStatus().ordinal();
    }

    public void unsetDelegate() {
        _player.unsetDelegate();
    }
}
