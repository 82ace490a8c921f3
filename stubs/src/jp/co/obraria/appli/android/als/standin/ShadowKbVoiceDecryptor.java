/*
 * Stand-in for the game's native library: the native of KbVoiceDecryptor. There is no voice key
 * here: the bytes are copied unchanged.
 */
package jp.co.obraria.appli.android.als.standin;

import jp.co.obraria.appli.android.als.voice.KbVoiceDecryptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(KbVoiceDecryptor.class)
public class ShadowKbVoiceDecryptor {
    @Implementation
    protected static void decryptNative(byte[] src, byte[] dest, int length) {
        NativeSide.record("decryptNative", length);
        System.arraycopy(src, 0, dest, 0, length);
    }
}
