package jp.co.obraria.appli.android.als.voice;

import jp.co.obraria.appli.android.lsnevoiceplayer.IVoiceDecryptor;

/**
 * Voice files are decrypted by native code, which holds the key.
 */
public class KbVoiceDecryptor implements IVoiceDecryptor {

    @Override
    public void decrypt(byte[] src, byte[] dest, int length) {
        decryptNative(src, dest, length);
    }

    private static native void decryptNative(byte[] src, byte[] dest, int length);
}
