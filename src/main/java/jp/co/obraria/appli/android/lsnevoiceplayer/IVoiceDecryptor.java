package jp.co.obraria.appli.android.lsnevoiceplayer;

/**
 * Decrypts the first length bytes of src into dest.
 */
public interface IVoiceDecryptor {
	void decrypt(byte[] src, byte[] dest, int length);
}
