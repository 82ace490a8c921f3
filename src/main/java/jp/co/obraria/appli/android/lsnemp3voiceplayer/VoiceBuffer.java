package jp.co.obraria.appli.android.lsnemp3voiceplayer;

/**
 * A decrypted voice file held in memory.
 */
public class VoiceBuffer {
    public byte[] buff;
    public int length;

    public VoiceBuffer(byte[] buff, int length) {
        this.buff = buff;
        this.length = length;
    }
}
