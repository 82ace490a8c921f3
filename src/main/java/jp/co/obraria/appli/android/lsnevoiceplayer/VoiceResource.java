/*
 * Resolves a voice code to a local file: a cache hit refreshes the file's timestamp, otherwise the
 * voice is downloaded and saved through VoiceCache. URLs come from the caller or from
 * IUrlProvider, and retries always ask the provider again instead of reusing the given URL.
 * fetchFile, fetchMultipleFiles and VoiceCache.prune all hold the VoiceResource class monitor, so
 * they never run concurrently with one another. Each attempt opens a connection with a
 * process-wide Basic authenticator and a read timeout, then streams the body into the cache.
 */
package jp.co.obraria.appli.android.lsnevoiceplayer;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 音声ファイルを取得する
 * WEB上からの取得と端末内キャッシュからの取得の両方を処理できる
 */
public class VoiceResource {
	/**
	 * Milliseconds passed to setReadTimeout, so it bounds each wait for data, not the whole
	 * download.
	 */
	private static final int VOICE_DOWNLOAD_TIMEOUT = 10000; // 10 sec
	/**
	 * Retries after the first attempt, giving 1 + 3 = 4 attempts per voice code in both download
	 * and fetchMultipleFiles.
	 */
	private static final int MAX_RETRY_COUNT = 3;

	private Context _context;
	// ダウンロードに成功した時 true
	private boolean _didDownload;
	private VoiceCache _cache;
	private IUrlProvider _urlProvider;

	/**
	 * 音声ファイルをダウンロードしたかどうか
	 * ＜ネットワークアクセスで音声にアクセスしたかどうかの判定用＞
	 * @return ダウンロードした時 true
	 */
	public boolean getDidDownload() {
		// Only a successful download sets the flag and nothing resets it, so a later cache hit on
		// the same instance still reports true.
		return _didDownload;
	}

	public VoiceResource(Context context, IUrlProvider urlProvider) {
		this._context = context;
		this._cache = new VoiceCache(context);
		this._urlProvider = urlProvider;
	}

	public String getFilePath(String voiceCode) {
		return _cache.getCacheFilePath(voiceCode);
	}

	public boolean fetchFile(String voiceCode, String voiceUrl) throws IOException {
		synchronized (VoiceResource.class) {
			// Checking and downloading under one lock keeps two callers asking for the same code
			// from both downloading it.
			if (hasCache(voiceCode)) {
				long timestamp = System.currentTimeMillis();
				_cache.updateTimestamp(voiceCode, timestamp);
				return true;
			}
			return download(voiceCode, voiceUrl);
		}
	}

	/**
	 * 複数の音声ファイルをまとめて取得
	 * 
	 * IUrlProviderを使用して、複数の音声ファイルを取得する。
	 * voiceCodesで指定された音声コードと対応するURLを取得し、ダウンロードする。
	 * ダウンロードがすべて成功した場合、当該音声はキャッシュされる。
	 * 
	 * @param context
	 * @param voiceCodes
	 * @param urlProvider
	 * @return 成功判定。すべての音声ファイルをダウンロードできた場合のみtrue
	 */
	public static synchronized boolean fetchMultipleFiles(
			Context context, 
			String[] voiceCodes, IUrlProvider urlProvider) {
		// ダウンロード前に古いキャッシュを整理
		VoiceCache.prune(context);
		VoiceCache voiceCache = new VoiceCache(context);
		// A set drops duplicate codes in voiceCodes, so each missing voice is requested and
		// downloaded only once.
		Set<String> codesToDownload = new HashSet<String>();
		for (String voiceCode : voiceCodes) {
			// すでに存在するものはタイムスタンプを更新して終了
			if (voiceCache.hasCache(voiceCode)) {
				long current = System.currentTimeMillis();
				voiceCache.updateTimestamp(voiceCode, current);
			}
			else {
				// ダウンロードする voiceCode を抽出
				codesToDownload.add(voiceCode);
			}
		}
		// APIからないものを一気にもらってくる
		String[] toDownload = new String[codesToDownload.size()];
		UrlProviderResult providerResult = new UrlProviderResult();
		// Only missing codes are sent; when every code is cached the provider is still called with
		// a zero-length array.
		Map<String, String> urls = urlProvider.getUrlsByVoiceCodes(codesToDownload.toArray(toDownload), providerResult);
		// URL問い合わせに失敗したら
		if (!providerResult.isSuccess) {
			StringBuilder codeList = new StringBuilder();
			for (String voiceCode : toDownload) {
				codeList.append(voiceCode);
				codeList.append(", ");
			}
			LsneVoicePlayerLog.e("ボイスURL問い合わせ失敗：toDownload = " + codeList.toString());
			return false;
		}

		// 指定されたすべてのボイスファイルをダウンロード
		for (Map.Entry<String, String> entry : urls.entrySet()) {
			String voiceCode = entry.getKey();
			String url = entry.getValue();
			LsneVoicePlayerLog.i("ボイスファイルをダウンロードします: " + "voiceCode = " + voiceCode + ", " + "url = " + url);
			// URLを指定してダウンロード処理
			boolean isSucceeded = _doDownload(voiceCode, url, urlProvider, voiceCache);
			if (!isSucceeded) {
				// 失敗したらリトライ
				for (int retryCount = 1; retryCount <= MAX_RETRY_COUNT; retryCount++) {
					LsneVoicePlayerLog.d("ボイスダウンロード：リトライ" + retryCount + "回目");
					// リトライ時はAPIに問い合わせ直す
					isSucceeded = _doDownload(voiceCode, null, urlProvider, voiceCache);
					// ダウンロードできたらおしまい
					if (isSucceeded) {
						break;
					}
				}
				if (!isSucceeded) {
					LsneVoicePlayerLog.e("ボイスダウンロード失敗");
					// Returns at the first code that fails all four attempts; files already saved
					// for earlier codes stay in the cache.
					return false;
				}
			}
			LsneVoicePlayerLog.i("ボイスファイルダウンロード成功");
		}
		return true;
	}

	public boolean hasCache(String voiceCode) {
		return _cache.hasCache(voiceCode);
	}

	public boolean download(String voiceCode, String voiceUrl) throws IOException {
		if (voiceCode == null) {
			LsneVoicePlayerLog.e("ボイスコードが null です！ダウンロードしません");
			return false;
		}
		// Null and empty codes return false before pruning or any network access.
		if (voiceCode.isEmpty()) {
			LsneVoicePlayerLog.w("ボイスコードが空なのでダウンロードしません: voiceCode = " + voiceCode + ", voiceUrl = " + voiceUrl);
			return false;
		}

		// これから作成してダウンロードする場合もprune
		VoiceCache.prune(_context);

		LsneVoicePlayerLog.i("ボイスファイルをダウンロードします： " + "voiceCode = " 
				+ voiceCode + ", voiceUrl = " + voiceUrl);

		VoiceCache c = new VoiceCache(_context);
		boolean downloadResult = false;
		// 失敗したらリトライ
		for (int retryCount = 0; retryCount <= MAX_RETRY_COUNT; retryCount++) {
			LsneVoicePlayerLog.d("ボイスダウンロード：リトライ" + retryCount + "回目");
			// 2度目以降の試行は再度APIへの問い合わせから
			downloadResult = _doDownload(voiceCode, (retryCount > 0 ? null : voiceUrl), _urlProvider, c);
			// OKでたらおしまい
			if (downloadResult) {
				break;
			}
		}
		if (!downloadResult) {
			LsneVoicePlayerLog.e("ボイスダウンロード失敗");
			return false;
		}
		LsneVoicePlayerLog.i("ボイスファイルダウンロード成功");
		_didDownload = true;
		return true;
	}

	/**
	 * 音声ファイルをダウンロードしてキャッシュに保存する
	 * 
	 * 指定されたURLを使ってダウンロードを試み、ダウンロードが無事に成功すればvoiceCodeで音声をキャッシュする。
	 * URLの指定がない場合はIUrlProviderを使用して取得する。
	 * URLの指定が不正な場合、URLの指定がなくAPIでも発行に失敗した場合、ダウンロードに失敗した場合は失敗とする。
	 * 
	 * @param voiceCode
	 * @param voiceUrl
	 * @param urlProvider
	 * @param voiceCache
	 * @return 成功判定
	 */
	private static boolean _doDownload(String voiceCode, String voiceUrl, 
			IUrlProvider urlProvider, VoiceCache voiceCache) {
		InputStream is = null;
		try {
			URL url;
			// A null or empty URL falls through to the provider lookup.
			if (voiceUrl != null && !voiceUrl.equals("")) {
				LsneVoicePlayerLog.d("voiceのURLがわかっているのでAPI問い合わせをスキップします：" + " url = " + voiceUrl);
				url = new URL(voiceUrl);
			}
			else {
				// getURL yields null when the provider's string is not a valid URL.
				url = getURL(voiceCode, urlProvider);
			}
			if (url == null) {
				LsneVoicePlayerLog.e("不明なボイスURL：" + " voiceCode = " 
						+ voiceCode + ", url = " + voiceUrl);
				return false;
			}
			is = _openDownloadStream(url);
			// save returns false and deletes the file when the stream is empty or breaks off; its
			// directory errors arrive below as IOException.
			return voiceCache.save(is, voiceCode);
		}
		catch (IOException e) {
			LsneVoicePlayerLog.w("ボイスダウンロード： IOException");
			e.printStackTrace();
		}
		finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached only after an IOException, which covers read timeouts and a malformed
		// caller-supplied URL, since MalformedURLException is an IOException.
		return false;
	}

	/**
	 * ダウンロードのためのInputStreamを返す
	 * 
	 * Basic認証をサポートしているので、Basic認証をかけたくないサーバからダウンロードする場合は
	 * プログラムを修正する必要がある？
	 * 
	 * @param url
	 * @throws IOException
	 */
	@SuppressWarnings("resource")
	private static InputStream _openDownloadStream(URL url) throws IOException {
		// Basic認証のパスワード認証
		final String user = new String("***");
		final char[] pass = new String("***").toCharArray();

		// setDefault replaces the authenticator for the whole JVM on every call, so any challenged
		// connection in the process receives these credentials.
		Authenticator.setDefault(new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(user, pass);
			}
		});

		URLConnection connection = url.openConnection();
		connection.setReadTimeout(VOICE_DOWNLOAD_TIMEOUT);
		// The caller closes this stream in its finally block, which is why the resource warning is
		// suppressed here.
		return new BufferedInputStream(connection.getInputStream());
	}

	public static void clearCache(Context context) {
		VoiceCache.clear(context);
	}

	public static URL getURL(String voiceCode, IUrlProvider urlProvider) {
		// The provider's result object is discarded here; only the returned string is used.
		String urlString = urlProvider.getUrlByVoiceCode(voiceCode, new UrlProviderResult());
		URL url = null;
		try {
			url = new URL(urlString);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return url;
	}
}
