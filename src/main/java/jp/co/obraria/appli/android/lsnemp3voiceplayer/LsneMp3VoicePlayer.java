/*
 * Plays one downloaded, encrypted MP3 voice. prepare() and play() queue work on a single-thread
 * executor, so the prepare task always runs before a later play task. The prepare task fetches the
 * file, decrypts it whole into memory, parses the frame header and reports readiness. The play
 * task writes the decrypted bytes to a temp file in the cache directory and plays it with
 * MediaPlayer through a file descriptor. The play task, stop() and onCompletion() all lock this
 * instance, so stopping, finishing and starting never interleave.
 */
package jp.co.obraria.appli.android.lsnemp3voiceplayer;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.obraria.appli.android.lsnevoiceplayer.IUrlProvider;
import jp.co.obraria.appli.android.lsnevoiceplayer.IVoiceDecryptor;
import jp.co.obraria.appli.android.lsnevoiceplayer.IVoicePlayerDelegate;
import jp.co.obraria.appli.android.lsnevoiceplayer.LsneVoicePlayer;
import jp.co.obraria.appli.android.lsnevoiceplayer.LsneVoicePlayerLog;
import jp.co.obraria.appli.android.lsnevoiceplayer.VoiceCache;

@SuppressWarnings("deprecation")
public class LsneMp3VoicePlayer extends LsneVoicePlayer implements MediaPlayer.OnCompletionListener {
    private Mp3Header _header;
    /**
     * Written by the prepare task and read by the play task, both on the executor thread. It is
     * null when the fetch failed.
     */
    private VoiceBuffer _voice;

    private IVoiceDecryptor _decryptor;

    private MediaPlayer _mediaPlayer;
    private int _atBufSize;

    // Playback始まったらtrue
    private boolean _playbackStarted;

    /**
     * Single thread, so tasks run one at a time in submission order.
     */
    private ExecutorService _producer; // プロデューサ

    /**
     * Set by stop() and checked by the queued play task. Once set it stays set for this instance.
     */
    private boolean _stopRequested;

    public LsneMp3VoicePlayer(
            Context c, String voiceCode, String voiceUrl, int volume,
            IUrlProvider provider, IVoiceDecryptor decryptor, IVoicePlayerDelegate observer) {
        super(c, voiceCode, voiceUrl, volume, provider, observer);
        _producer = Executors.newSingleThreadExecutor();
        _playbackStarted = false;
        _stopRequested = false;
        _atBufSize = 0;
        _decryptor = decryptor;
    }

    public void prepare() {
        // Returns at once. Any failure in the task marks FailedPrepare, notifies the observer and
        // clears the whole voice cache, so the next attempt downloads again.
        _producer.submit(new Runnable() {
            public void run() {
                try {
                    _voice = LsneMp3VoicePlayer.this.doPrepare();
                } catch (IOException e) {
                    _status = VoicePlayerStatus.FailedPrepare;
                    _observer.didFailToPrepare();
                    VoiceCache.clear(_context);
                    e.printStackTrace();
                } catch (ProcessFailureException e) {
                    _status = VoicePlayerStatus.FailedPrepare;
                    _observer.didFailToPrepare();
                    VoiceCache.clear(_context);
                    e.printStackTrace();
                } catch (RuntimeException e) {
                    _status = VoicePlayerStatus.FailedPrepare;
                    _observer.didFailToPrepare();
                    VoiceCache.clear(_context);
                    e.printStackTrace();

                }
            }
        });
    }

    public void play() {
        // Set on the caller's thread before queueing, so a stop() right after play() is honored
        // even though the task has not run yet.
        _playbackStarted = true;
        _producer.submit(new Runnable() {
            public void run() {
                try {
                    // A stop that arrives before this task runs skips playback. The flag is never
                    // reset, so this instance cannot play again after stop(). stop() takes the same
                    // lock, so it waits until a started playback can be stopped.
                    synchronized (LsneMp3VoicePlayer.this) {
                        if (_stopRequested) return;
                        LsneMp3VoicePlayer.this.doPlay();
                    }
                } catch (RuntimeException e) {
                    VoiceCache.clear(_context);
                    e.printStackTrace();
                }
            }
        });
    }

    public synchronized void stop() {
        // A stop() before any play() does nothing, and does not block a later play.
        if (!_playbackStarted) return;

        _stopRequested = true;
        // No player exists yet and playback has not finished, so playback is not running. Marking
        // Aborted and returning relies on the flag above to make the queued play task skip.
        if (_mediaPlayer == null && _status != VoicePlayerStatus.Played) {
            _status = VoicePlayerStatus.Aborted;
            return;
        }

        // After a normal finish onCompletion has already released and cleared the player, so this
        // branch is skipped and the status stays Played.
        if (_mediaPlayer != null && _mediaPlayer.isPlaying()) {
            _mediaPlayer.stop();
            _mediaPlayer.reset();
            _mediaPlayer.release();
            _mediaPlayer = null;

            _status = VoicePlayerStatus.Aborted;
        }
        removeTempFile(_context);
    }

    public void release() {
        stop();
        // shutdown() lets queued tasks finish but rejects new ones. A pending play task still runs
        // and returns early because stop() set the flag, and later prepare() or play() calls throw
        // RejectedExecutionException.
        _producer.shutdown();
    }


    public VoiceBuffer doPrepare() throws IOException, ProcessFailureException {
        _status = VoicePlayerStatus.Preparing;

        // ファイルフェッチ
        if (!_voiceResource.fetchFile(_voiceCode, _voiceUrl)) {
            LsneVoicePlayerLog.e("ボイスダウンロード失敗");
            _status = VoicePlayerStatus.FailedPrepare;
            _observer.didFailToPrepare();
            return null;
        }

        //1. ボイス復号化
        VoiceBuffer dest = _decryptWholeFile(_voiceResource.getFilePath(_voiceCode));

        //2. MP3ヘッダ情報解析
        _header = new Mp3Header();
        _header.analyze(dest.buff);

        //3. 最小バッファサイズを取得
        _atBufSize = _getMinBufferSize();

        //ボイス再生準備完了
        if (_observer != null) {
            _status = VoicePlayerStatus.Prepared;
            _observer.onReadyToPlay(_voiceResource.getDidDownload());
        }
        return dest;
    }

    public void doPlay() {
        if (_observer != null) {
            _observer.willStartPlaying();
        }

        //音量設定
        float maxVolume = AudioTrack.getMaxVolume();
        float minVolume = AudioTrack.getMinVolume();
        float left = (((maxVolume - minVolume) * _volume) / 100) + minVolume; // 左音量
        float right = (((maxVolume - minVolume) * _volume) / 100) + minVolume; // 右音量

        FileDescriptor fd = null;
        try {
            // A new temp file is written on every play from the decrypted buffer held in memory.
            fd = getTempFileDescriptor(_context, _voice.buff);
        } catch (IOException e) {
            e.printStackTrace();
            _status = VoicePlayerStatus.FailedPrepare;
            if (_observer != null) {
                _observer.didFailToPrepare();
            }
            return;
        }
        if (_mediaPlayer == null) {
            _mediaPlayer = new MediaPlayer();
        } else {
            // reset() returns an existing player to its idle state, which setDataSource requires.
            _mediaPlayer.reset();
        }
        try {
            _mediaPlayer.setDataSource(fd);
            _mediaPlayer.setVolume(left, right);
            _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            _mediaPlayer.setOnCompletionListener(this);
            // The synchronous prepare blocks this thread while the play task holds the instance
            // lock, so a concurrent stop() waits until start() has run.
            _mediaPlayer.prepare();
            _mediaPlayer.start();

            _status = VoicePlayerStatus.Playing;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("MediaPlayer", e.getMessage());
            _status = VoicePlayerStatus.FailedPrepare;
            if (_observer != null) {
                _observer.didFailToPrepare();
            }
        }
    }

    /**
     * 復号化済みバイト列を返す
     *
     * @param path 復号処理対象ファイルパス
     * @return 復号化済みボイスバッファ
     * @throws IOException
     */
    private VoiceBuffer _decryptWholeFile(String path) throws IOException {
        VoiceBuffer dest = null;
        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(path));
            // For a local file, available() gives the byte count that remains unread, used here as
            // the whole file length.
            int length = bis.available();

            // 設定した復号処理で暗号文を復号化
            byte[] src = new byte[length];
            bis.read(src);
            byte[] decrypted = new byte[length];
            // The decryptor fills an output buffer of the same size, so the decrypted voice is
            // exactly as long as the file.
            _decryptor.decrypt(src, decrypted, length);
            dest = new VoiceBuffer(decrypted, length);
        } finally {
            if (bis != null) {
                bis.close();
            }
        }
        return dest;
    }

    /**
     * AudioTrack の最小バッファサイズを取得
     *
     * @return バッファサイズ
     */
    private int _getMinBufferSize() {
        return AudioTrack.getMinBufferSize(
                _header.getSamplingRate(),
                _header.getChannel(),
                AudioFormat.ENCODING_PCM_16BIT);
    }

    /**
     * 再生する音声をメモリ上ではなく、装置のキャッシュフォルダに保存。
     * mp3を tempXXXX.mp3 という名前で保存。
     */
    public static File createTempFile(Context context, byte[] buffer) throws IOException {
        File temp = File.createTempFile("temp", ".mp3", context.getCacheDir());
        // deleteOnExit only removes the file when the JVM exits normally. During a session,
        // removeTempFile does the cleanup.
        temp.deleteOnExit();

        FileOutputStream fos = new FileOutputStream(temp);
        try {
            fos.write(buffer);
        } finally {
            fos.close();
        }

        return temp;
    }

    /**
     * 再生し終わったmp3ファイルを削除する。
     */
    public static void removeTempFile(Context context) {
        File[] removeFiles = context.getCacheDir().listFiles();
        for (File rmFile : removeFiles) {
            // Deletes every cache-directory file whose name contains "mp3" anywhere, including
            // temp files from earlier plays.
            if (rmFile.getName().indexOf("mp3") != -1) {
                rmFile.delete();
            }
        }
    }

    public static FileDescriptor getTempFileDescriptor(Context context, byte[] buffer) throws IOException {
        final File tempFile = createTempFile(context, buffer);
        // Returns the descriptor of a stream left open on the temp file, which
        // MediaPlayer.setDataSource reads from.
        return new FileInputStream(tempFile).getFD();
    }

    @Override
    public synchronized void onCompletion(MediaPlayer mp) {
        // Releasing and nulling the player under the lock lets a later stop() see null with status
        // Played and skip the abort path.
        mp.release();
        _mediaPlayer = null;
        _status = VoicePlayerStatus.Played;
        if (_observer != null) {
            _observer.onPlaybackFinished();

            // 再生した一時mp3ファイルの削除
            removeTempFile(_context);
        }
    }
}
