/*
 * Abstract base for a voice player: subclasses implement prepare, play, stop and release, while
 * the constructor stores the voice code, optional URL, volume and delegate and wraps a
 * VoiceResource that handles download and cache access. Bulk prefetching goes through one
 * background thread shared by all players, so batches queue one after another, and the delegate
 * learns each batch's result on that thread.
 */
package jp.co.obraria.appli.android.lsnevoiceplayer;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
 * 音声ファイルは IUrlProvider から得たURLでダウンロードするか、キャッシュを使用する。
 * キャッシュは Context#getFilesDir() 配下のサブディレクトリに保存される。
 */
public abstract class LsneVoicePlayer {

	public static enum VoicePlayerStatus {
		Preparing, Prepared, FailedPrepare, Playing, Played, Aborted,
	};

	protected Context _context;
	protected VoiceResource _voiceResource;
	protected VoicePlayerStatus _status;
	protected IVoicePlayerDelegate _observer;

	protected String _voiceCode;
	protected String _voiceUrl;

	protected int _volume;

	/**
	 * Static single-thread executor shared by every instance, so batches submitted through
	 * fetchMultipleFiles run strictly in submission order and never in parallel.
	 */
	private static ExecutorService _downloader = Executors.newSingleThreadExecutor();

	public LsneVoicePlayer(Context context, 
			String voiceCode, String voiceUrl, int volume, 
			IUrlProvider urlProvider, IVoicePlayerDelegate observer) {
		_voiceCode = voiceCode;
		_voiceUrl = voiceUrl;
		_status = VoicePlayerStatus.Preparing;
		_voiceResource = new VoiceResource(context, urlProvider);
		_observer = observer;
		_volume = volume;
		_context = context;
	}

	public VoicePlayerStatus getStatus() {
		return _status;
	}

	abstract public void play();

	abstract public void stop();

	abstract public void release();

	abstract public void prepare();

	public void unsetDelegate() {
		LsneVoicePlayerLog.d("デリゲートを解除しました。");
		// After this call subclasses reading _observer can find it null, so any notification path
		// has to allow for that.
		_observer = null;
	}

	/**
	 * 複数の音声ファイルを一括取得
	 * 
	 * IUrlProviderを使用して、複数の音声ファイルを取得する。
	 * voiceCodesで指定された音声コードと対応するURLを取得し、ダウンロードする。
	 * ダウンロードした音声はキャッシュされる。
	 * 処理はバックグラウンドで行い、完了時に observer へ結果を通知する。
	 * 
	 * @param context
	 * @param voiceCodes
	 * @param urlProvider
	 * @param observer
	 */
	public static void fetchMultipleFiles(
			final Context context, 
			final String[] voiceCodes, final IUrlProvider urlProvider,  
			final IMultiVoiceDownloadDelegate observer) {
		_downloader.submit(new Runnable() {
			@Override
			public void run() {
				boolean succeeded = VoiceResource.fetchMultipleFiles(context, voiceCodes, urlProvider);
				// Runs on the downloader thread, not the caller's thread; succeeded is false when
				// the URL lookup fails or any code exhausts its download attempts.
				observer.onDownloadFinished(succeeded);
			}
		});
	}

	public static void clearCache(Context context) {
		VoiceResource.clearCache(context);
	}

	public boolean hasCache() {
		return _voiceResource.hasCache(_voiceCode);
	}
}
