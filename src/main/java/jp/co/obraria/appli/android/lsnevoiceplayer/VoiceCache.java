/*
 * Stores each voice as one file named by its voice code inside a fixed subdirectory of the app's
 * files directory, and uses file modification times as last-used stamps. save writes a stream into
 * that file and deletes it on failure, updateTimestamp refreshes the stamp on cache hits, and
 * prune removes the oldest files once the count reaches the limit. prune locks on
 * VoiceResource.class, the same monitor VoiceResource's fetch methods hold, so pruning and
 * fetching do not interleave.
 */
package jp.co.obraria.appli.android.lsnevoiceplayer;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/*
 * 音声キャッシュを操作するクラス
 */
public class VoiceCache {
	
	private static final String CACHE_DIR_NAME = "jp_co_obraria_appli_android_voice_cache";
	/**
	 * Pruning starts at 500 or more entries and removes a tenth of this limit, 500 / 10 = 50
	 * files; e.g. with 520 files, removeCount = min(520, 50) = 50, leaving 470.
	 */
	private static final int MAX_CACHED_FILE_COUNT = 500;
	private final Context _context;

	public static void clear(Context context) {
		// Deletes the whole directory tree, then recreates the empty directory so later saves find
		// it; a failed mkdir is only printed.
		VoiceCache me = new VoiceCache(context);
		String cachePathName = getCacheDirPath(context);
		try {
			_delete(new File(cachePathName));
			me._ensureCachDirExist();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public VoiceCache(Context context) {
		_context = context;
	}
	/**
	 * 音声キャッシュファイルの有無
	 * @param voiceCode
	 * @return true => キャッシュファイルは存在する
	 */
	public boolean hasCache(String voiceCode) {
		String path = getCacheFilePath(voiceCode);
		LsneVoicePlayerLog.d(path);
		File f = new File(path);
		// A directory that happens to carry the voice code's name does not count as a cached
		// voice.
		boolean isFileExist = (f.exists() && !f.isDirectory());
		if (isFileExist) {
			LsneVoicePlayerLog.d("voice cache file exists");
		}
		return isFileExist;
	}
	/**
	 * InputStreamで受け取ったとき（WEB APIからのダウンロード）
	 * InputStreamの内容を、voiceCodeに対応する音声ファイルとして、キャッシュディレクトリに保存する。
	 * @param inputStream InputStream to save
	 * @param voiceCode voice code for target file
	 * @throws IOException
	 * @return 保存に成功した場合は true。
	 */
	public boolean save(InputStream inputStream, String voiceCode) throws IOException {
		// The directory has to exist before FileOutputStream opens the path, since opening a file
		// in a missing directory throws; an error here propagates to the caller instead of
		// returning false.
		_ensureCachDirExist();

		String outPath =  getCacheFilePath(voiceCode);
		BufferedOutputStream os = null;
		try {
			os = new BufferedOutputStream(new FileOutputStream(outPath));
			byte[] buffer = new byte[1024];
			int bytesRead = 0;
			long totalRead = 0;
			while ((bytesRead = inputStream.read(buffer)) > 0) {
				os.write(buffer, 0, bytesRead);
				totalRead += bytesRead;
			}
			os.flush();

			// An empty stream leaves a zero-length file, so it is routed into the same catch path,
			// deleted and reported as false.
			if (totalRead <= 0) {
				throw new IOException("ボイスファイルを1バイトもダウンロードできませんでした。");
			}
		}
		catch (IOException e) {
			e.printStackTrace();
			LsneVoicePlayerLog.w("ダウンロード中に例外が発生し、ファイルが不完全な可能性があるため削除します：" 
					+ "voiceCode = " + voiceCode);
			File f = new File(outPath);
			// Removing the file keeps a partial or empty download from being reported as cached by
			// hasCache later.
			if (f.exists() && !f.isDirectory()) {
				f.delete();
			}
			return false;
		}
		finally {
			// Runs after the catch has already returned false; an IOException from close still
			// propagates to the caller.
			if (os != null) {
				os.close();
			}
		}

		return true;
	}


	private void _ensureCachDirExist() throws IOException {
		String path = getCacheDirPath(_context);
		File dir = new File(path);
		if (dir.exists()) {
			return;
		}
		boolean success = dir.mkdir();
		if (!success) {
			throw new IOException("ボイスキャッシュディレクトリを作成できません");
		}
	}
	public static String getCacheDirPath(Context context) {
		return new StringBuffer()
		.append(context.getFilesDir())
		.append("/")
		.append(CACHE_DIR_NAME)
		.toString();
	}

	/**
	 * The voice code becomes the file name unchanged, e.g. code abc maps to
	 * filesDir/jp_co_obraria_appli_android_voice_cache/abc.
	 */
	public String getCacheFilePath(String voiceCode) {
		return new StringBuffer()
		.append(_context.getFilesDir())
		.append("/")
		.append(CACHE_DIR_NAME)
		.append("/")
		.append(voiceCode)
		.toString();
	}
	/**
	 * キャッシュファイルのタイムスタンプを更新する
	 * ＜一覧ソートで最終使用日時を参照したいので＞
	 * @param voiceCode 音声コード
	 * @param timestamp タイムスタンプ
	 * @return false => ファイルがみつからなかった
	 */
	public boolean updateTimestamp(String voiceCode, long timestamp) {
		String path = getCacheFilePath(voiceCode);
		File f = new File(path);
		if (!f.exists()) {
			LsneVoicePlayerLog.e("タイムスタンプを更新すべきファイルが存在しません");
			return false;
		}
		// setLastModified can also return false, so false means either the file is missing or the
		// stamp was not changed.
		return f.setLastModified(timestamp);
	}
	/**
	 * 古い音声ファイルキャッシュの適宜削除
	 * キャッシュファイルが MAX_CACHED_FILE_COUNT 個以上あるとき、古いものから削除する。
	 * それ未満のときは何も行いません。
	 * @param context 
	 */
	public static void prune(Context context) {
		synchronized (VoiceResource.class) {
			ArrayList<File> cachedFiles = findCacheFileList(context);
			// キャッシュがまだ空いていて余裕がある場合は何もしない
			if (cachedFiles.size() < MAX_CACHED_FILE_COUNT) {
				return;
			}
			// タイムスタンプの古い順ソート
			sortFileListByTimestamp(cachedFiles);
			// すべて消すのはあんまりなので1割くらいにする
			int removeCount = Math.min(cachedFiles.size(), MAX_CACHED_FILE_COUNT / 10);
			LsneVoicePlayerLog.i("ボイスキャッシュを" + removeCount + "個削除します");
			// 古いやつから削除
			_doPrune(cachedFiles, removeCount);
		}
	}

	public static ArrayList<File> findCacheFileList(Context context) {
		File cacheDir = new File(VoiceCache.getCacheDirPath(context));
		ArrayList<File> cachedFiles = new ArrayList<File>();
		File[] files = cacheDir.listFiles();
		// listFiles returns null when the directory is missing or unreadable; returning an empty
		// list makes prune do nothing in that case.
		if (files == null) {
			return cachedFiles;
		}
		for (File file : files) {
			cachedFiles.add(file);
		}
		return cachedFiles;
	}

	public static void sortFileListByTimestamp(ArrayList<File> files) {
		Collections.sort(files, new Comparator<File>(){
			@Override
			public int compare(File a, File b) {
				long aTime = a.lastModified();
				long bTime = b.lastModified();
				// Compares explicitly instead of subtracting longs and casting to int, which could
				// overflow; Collections.sort is stable, so equal stamps keep their listing order.
				return aTime < bTime ? -1 : (aTime > bTime ? 1 : 0);
			}
		});
	}

	private static void _doPrune(ArrayList<File> files, int removeCount) {
		for (int i = 0; i < removeCount; i++) {
			// After sortFileListByTimestamp, indexes 0 to removeCount - 1 hold the least recently
			// used files.
			File f = files.get(i);
			LsneVoicePlayerLog.i("古いキャッシュファイルを削除: " + f.getName());
			f.delete();
		}
	}

	private static void _delete(File file) {
		if (!file.exists()) {
			return;
		}

		if (file.isFile()) { // ファイルなら削除
			file.delete();
		}

		// Contents are deleted depth-first before the directory itself, because a non-empty
		// directory cannot be removed.
		if (file.isDirectory()) { // ディレクトリなら中身をすべて削除
			File[] contents = file.listFiles();
			for (int i = 0; i < contents.length; i++) {
				_delete(contents[i]);
			}
			file.delete();
		}
	}
}
