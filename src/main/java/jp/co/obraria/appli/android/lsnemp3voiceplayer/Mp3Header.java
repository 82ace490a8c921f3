/*
 * Reads the first MPEG audio frame header of a decrypted MP3 buffer. When the buffer starts with
 * an ID3v2 tag it skips the tag first. It stores the bitrate, sampling rate and Android channel
 * constant, found by table lookup on the raw bit fields. Version and layer bits are only logged,
 * so the MPEG1 tables apply to any input.
 */
package jp.co.obraria.appli.android.lsnemp3voiceplayer;

import android.media.AudioFormat;

import java.nio.ByteBuffer;

import jp.co.obraria.appli.android.lsnevoiceplayer.LsneVoicePlayerLog;

/**
 * MP3ヘッダ情報解析
 * ID3,ID3v2などを期待している
 */
@SuppressWarnings("deprecation")
public class Mp3Header {
    /**
     * Stays 1 until analyze runs. Afterwards it is always set, because every value in CHANNELS
     * matches one of the switch cases.
     */
    private int _numChannels = 1;
    private int _channel;
    private int _bitrate;
    private int _samplingRate;

    public int getBitrate() {
        return _bitrate;
    }

    public int getSamplingRate() {
        return _samplingRate;
    }

    public int getChannel() {
        return _channel;
    }

    public int getNumChannels() {
        return _numChannels;
    }

    public void analyze(byte[] buffer) {
        int offset = 0;
        if (hasID3v2Tag(buffer)) {
            // The stored tag size excludes the 10-byte tag header, so 10 is added. For example,
            // size bytes 0,0,2,1 give 257, and the frame header starts at offset 267.
            offset = getLengthOfId3v2Tag(buffer) + 10;
        }

        // MPEG1固定とする
        LsneVoicePlayerLog.i(String.format("オフセット = %d\n", offset));
        byte[] bHeader = new byte[4];
        // The buffer must hold at least offset + 4 bytes, or arraycopy throws
        // IndexOutOfBoundsException.
        System.arraycopy(buffer, offset, bHeader, 0, 4);
        ByteBuffer header = ByteBuffer.wrap(bHeader);
        LsneVoicePlayerLog.i("同期ヘッダ = " + Integer.toHexString(header.getShort(0) & 0xffc0));
        LsneVoicePlayerLog.i(String.format("バージョンID = %s\n", Integer.toHexString((header.get(1) >>> 3) & 3)));
        LsneVoicePlayerLog.i(String.format("レイヤー = %s\n", Integer.toHexString((header.get(1) >>> 1) & 3)));
        LsneVoicePlayerLog.i(String.format("保護ビット = %s\n", Integer.toHexString(header.get(1) & 1)));
        LsneVoicePlayerLog.i(String.format("ビットレート = %s\n", Integer.toHexString((header.get(2) >>> 4) & 0xf)));
        // The signed byte is widened before >>>, but masking with 0xf keeps only the wanted
        // nibble. For example, byte 0x90 yields index 9, which maps to 128.
        _bitrate = BIT_RATES[(header.get(2) >>> 4) & 0xf];
        LsneVoicePlayerLog.i(String.format("サンプリングレート = %s\n", Integer.toHexString((header.get(2) >>> 2) & 0x3)));
        // Bits 3 to 2 of the third byte. For 0x90 they are 0, giving 44100.
        _samplingRate = SAMPLING_RATES[(header.get(2) >>> 2) & 0x3];
        LsneVoicePlayerLog.i(String.format("パディング = %s\n", Integer.toHexString((header.get(2) >>> 1) & 1)));
        LsneVoicePlayerLog.i(String.format("拡張 = %s\n", Integer.toHexString(header.get(2) & 1)));
        LsneVoicePlayerLog.i(String.format("チャンネル = %s\n", Integer.toHexString((header.get(3) >>> 6) & 3)));
        // The top two bits of the fourth byte. For 0xC4 they are 3, which maps to MONO, so
        // _numChannels becomes 1. Indices 0 to 2 lead to 2 channels.
        _channel = CHANNELS[(header.get(3) >>> 6) & 3];
        switch (_channel) {
            case AudioFormat.CHANNEL_CONFIGURATION_DEFAULT:
            case AudioFormat.CHANNEL_CONFIGURATION_STEREO:
                _numChannels = 2;
                break;
            case AudioFormat.CHANNEL_CONFIGURATION_MONO:
                _numChannels = 1;
                break;
        }
    }

    public boolean hasID3v2Tag(byte[] buffer) {
        // Compares the first three bytes with the ASCII marker "ID3". A buffer shorter than three
        // bytes throws.
        return buffer[0] == 0x49 && buffer[1] == 0x44 && buffer[2] == 0x33;
    }

    public int getLengthOfId3v2Tag(byte[] buffer) {
        byte[] length = new byte[4];
        System.arraycopy(buffer, 6, length, 0, 4);
        // Each size byte contributes only 7 bits. This only works for ID3v2 sizes, whose bytes
        // keep the high bit clear, so their signed values are never negative.
        return (length[0] << 21) + (length[1] << 14) + (length[2] << 7) + length[3];
    }

    /**
     * ビットレート（MPEG1）
     */
    private static final int[] BIT_RATES = new int[]{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 320};
    /**
     * サンプリングレートマップ（MPEG1）
     */
    private static final int[] SAMPLING_RATES = new int[]{44100, 48000, 32000, 44100};
    /**
     * チャンネルマップ
     */
    private static final int[] CHANNELS = new int[]{AudioFormat.CHANNEL_CONFIGURATION_STEREO,
            AudioFormat.CHANNEL_CONFIGURATION_DEFAULT, AudioFormat.CHANNEL_CONFIGURATION_DEFAULT,
            AudioFormat.CHANNEL_CONFIGURATION_MONO};

}
