package jp.co.obraria.appli.android.als;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.UUID;

import jp.co.obraria.appli.android.als.aid.GencyAID;

/**
 * Static helpers about the app, the device and URLs. They read the engine's current context.
 */
public class UtilityAndroid {
	private static final String PREF_NAME = "als_uuid";
	private static final String PREF_KEY_UUID = "uuid";

	public static boolean isDebug() {
		Context context = AppActivity.getContext();
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static String getAppVersion() {
		Context context = AppActivity.getContext();
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static int getOSVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * The query parameters of url, decoded, in their order. For example
	 * "application://open?func=shop&id=3" gives {func=shop, id=3}.
	 */
	public static LinkedHashMap<String, String> getParams(String url) {
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		Uri uri = Uri.parse(url);
		for (String name : uri.getQueryParameterNames()) {
			params.put(name, uri.getQueryParameter(name));
		}
		return params;
	}

	/**
	 * Decodes an image from the app's assets; the stream is closed afterwards.
	 */
	public static Bitmap decodeAsset(Context context, String path) throws IOException {
		InputStream in = context.getAssets().open(path);
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Made on the first call and kept in preferences, so it stays the same for this install.
	 */
	public static String getUUID() {
		SharedPreferences pref = AppActivity.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		String uuid = pref.getString(PREF_KEY_UUID, null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			pref.edit().putString(PREF_KEY_UUID, uuid).apply();
		}
		return uuid;
	}

	public static String getOldUUID() {
		return Settings.Secure.getString(AppActivity.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getDUUID() {
		try {
			return GencyAID.getGencyAID(AppActivity.getContext());
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
