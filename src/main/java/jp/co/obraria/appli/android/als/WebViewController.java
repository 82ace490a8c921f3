/*
 * Hosts one in-game WebView over the game's GL surface and bridges it to the native game engine in
 * both directions. The first openWebview call builds a controller and stores it in the static
 * currentController; later calls reuse that controller and navigate it through JavaScript. The
 * static helpers call that shared controller: they format a script and post it to the UI thread
 * for evaluateJavascript. In the other direction, page JavaScript calls JSBridge, which is
 * registered as window.android; JSBridge forwards to native methods, often on the GL thread. Show
 * and hide only toggle visibility and animations, so the views stay attached once added.
 */
package jp.co.obraria.appli.android.als;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.facebook.AccessToken;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.obraria.appli.android.als.lib.util.ClipboardService;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class WebViewController {
	/**
	 * The single live controller that every static helper and JSBridge method uses. It stays set
	 * after removeWebView, because removal only hides views, so the next openWebview reuses it
	 * instead of building a new WebView.
	 */
	private static WebViewController currentController;
	/**
	 * Debug button edge in pixels at the 640-pixel reference width; the layout builders scale it
	 * up on wider devices.
	 */
	private static int WEB_VIEW_UPDATE_BUTTON_SIZE = 64;
	private static int WEB_VIEW_CHECK_INDEX = 2;
	/**
	 * Reference screen width; devices at or below it keep the button scale factor at 1.
	 */
	private static int WEB_VIEW_BASE_WIDTH = 640;
	private static final String WEB_VIEW_UPDATE_BUTTON_PATH = "md/common/button/common_button_web_view_update.png";
	private static final String WEB_VIEW_CLOSE_BUTTON_PATH = "md/common/button/common_button_close.png";
	private LinearLayoutEx m_linearLayout;
	private ImageButton m_closeBar;
	private WebView m_webView;
	/**
	 * These two debug overlays are only created when UtilityAndroid.isDebug() is true. Every
	 * access to them below is guarded by the same check, so that check must stay in place.
	 */
	private FrameLayout m_buttonLayout = null;
	private FrameLayout m_closeButtonLayout = null;
	private FrameLayout m_webLayout;
	/**
	 * Copied from openWebview so the fade-in completion knows whether to show the close bar.
	 */
	private boolean withCloseBar = false;
	private ImageView m_fadeView;
	/**
	 * Set to 1 by the page through JSBridge.hideFadeView. Once set, a finishing fade-in also hides
	 * the white overlay; while it is 0, the overlay stays visible until a page load or the page
	 * hides it.
	 */
	private int isHideFadeView = 0;
	/**
	 * The last fade animation started. Its listener is detached before a new fade or a removal, so
	 * an older animation's end callback cannot change visibility afterwards.
	 */
	private Animation m_anim = null;

	/**
	 * Builds the view tree bottom-up. A FrameLayout is added to the activity; inside it sits a
	 * vertical LinearLayoutEx holding the WebView and the close bar, then the white fade overlay
	 * on top. The first page is loaded with the identity header, and everything is hidden again
	 * until setFadeInAnimation reveals it. fadeEnabled is not used here; the caller applies it
	 * afterwards.
	 */
	public WebViewController(String url, int webViewWidth, int webViewHeight,
			int dispLeft, int dispBottom, int deviceWidth, int deviceHeight,
			boolean fadeEnabled, AppActivity appActivity) {
		m_webLayout = createWebViewLayout(appActivity);
		FrameLayout.LayoutParams viewParams = buildWebViewLayoutParams(
				webViewWidth, webViewHeight, dispLeft, dispBottom, deviceWidth,
				deviceHeight);

		appActivity.addContentView(m_webLayout, viewParams);

		m_linearLayout = createRootLinearLayout(appActivity);
        // keyboardListener is a field initializer. Field initializers run before the constructor
        // body, so the listener is already non-null at this point.
        m_linearLayout.setListener(keyboardListener);
		m_webLayout.addView(m_linearLayout);

		m_webView = createWebView(appActivity);
		m_linearLayout.addView(m_webView);

		m_closeBar = createCloseBar(appActivity);
		m_linearLayout.addView(m_closeBar);

		// Builds a spinner dialog; see showIndicater for what is configured.
		showIndicater(appActivity);

		// Attached after the WebView is in the hierarchy but before the first loadUrl, so URL
		// overrides, font interception and page-finished handling apply to the first page too.
		m_webView.setWebViewClient(new KBWebViewClient());
		if (UtilityAndroid.isDebug()) {
			m_buttonLayout = createReloadButtonView(appActivity);
			FrameLayout.LayoutParams reloadParams = buildReloadButtonLayoutParams(
					webViewWidth, webViewHeight, dispLeft, dispBottom,
					deviceWidth, deviceHeight);
			appActivity.addContentView(m_buttonLayout, reloadParams);

            m_closeButtonLayout = createCloseButtonView(appActivity);
            FrameLayout.LayoutParams closeParams = buildCloseButtonLayoutParams(
                webViewWidth, webViewHeight, dispLeft, dispBottom, deviceWidth,
                deviceHeight);
            appActivity.addContentView(m_closeButtonLayout, closeParams);

			// Debug builds also allow remote inspection of every WebView in the process, not just
			// this one.
			WebView.setWebContentsDebuggingEnabled(true);
		}

		m_fadeView = createFadeView(appActivity);
		// Added to m_webLayout after m_linearLayout, so the overlay draws on top of the page and
		// the close bar.
		m_webLayout.addView(m_fadeView);

		HashMap<String, String> customHeaders = createCustomHeaders();
		// The X-CY-IDENTIFY header goes only with this first request. Later navigations in
		// openWebview set location.href from script and do not carry it.
		m_webView.loadUrl(url, customHeaders);

		m_linearLayout.setVisibility(View.GONE);
		m_fadeView.setVisibility(View.GONE);
		
		if (UtilityAndroid.isDebug()) {
			m_buttonLayout.setVisibility(View.GONE);
            m_closeButtonLayout.setVisibility(View.GONE);
		}
		// Release builds switch from the LOAD_NO_CACHE mode set in createWebView to LOAD_DEFAULT
		// and store the application cache under the app's files directory.
		if (!UtilityAndroid.isDebug()) {
			String cacheDirPath = appActivity.getFilesDir().getAbsolutePath();
			m_webView.getSettings().setAppCachePath(cacheDirPath);
			m_webView.getSettings().setAllowFileAccess(true);
			m_webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
			m_webView.getSettings().setAppCacheEnabled(true);
		}
		String userAgent = m_webView.getSettings().getUserAgentString();
		// The suffix "-cyapp-<app version>" is appended to the stock user agent, so the server can
		// tell in-app requests apart from browser requests.
		m_webView.getSettings().setUserAgentString(
				userAgent + "-cyapp-" + UtilityAndroid.getAppVersion());
	}
	
	/**
	 * Turns true on the first updateIDs call. onPageFinished uses it to decide between asking the
	 * page for an ID refresh and reporting didFinishLoad to native code.
	 */
	private boolean _updatedIDs = false;
	private boolean isUpdatedIDs()
	{
		return _updatedIDs;
	}
	
	/**
	 * Encrypts three device identifiers with one fresh 16-character key from native createKey.
	 * Each identifier gets "__" plus the same 14-digit yyyyMMddHHmmss stamp before encoding. All
	 * three ciphertexts and the key are written into the page's localStorage, and then the page is
	 * reloaded so its scripts read them. The flag is set on the calling thread right away, before
	 * the posted script has run.
	 */
	public void updateIDs() {
		final String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss")
				.format(new Timestamp(new Date().getTime()));

		final String ivKey = createKey(16);
		final String encUUID = encodeId(UtilityAndroid.getUUID() + "__"
				+ timeStamp, ivKey);
		final String encOldLSID = encodeId(UtilityAndroid.getOldUUID() + "__"
				+ timeStamp, ivKey);
		final String encGencyDID = encodeId(UtilityAndroid.getDUUID() + "__"
				+ timeStamp, ivKey);

		// The script and the reload target currentController, not this instance. They go through
		// runOnUiThread because WebView methods must run on the UI thread, and updateIDs is
		// reached from the JavaScript bridge thread.
		Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String script = String
						.format("javascript:"
								+ "window.localStorage.setItem('uuid',    '%s');"
								+ "javascript:"
								+ "window.localStorage.setItem('olduuid', '%s');"
								+ "javascript:"
								+ "window.localStorage.setItem('duuid',   '%s');"
								+ "javascript:"
								+ "window.localStorage.setItem('iv',      '%s');"
								+ "javascript:" + "window.localStorage.setItem('platform', 'gl');",
								encUUID, encOldLSID, encGencyDID, ivKey);

				currentController.m_webView.loadUrl(script);
				currentController.m_webView.reload();
			}
		});
		_updatedIDs=true;
	}

	/**
	 * Like the voice callbacks below, it does nothing while no controller exists. Otherwise it
	 * formats the voice id as a decimal into a window.voiceManager call and evaluates it on the UI
	 * thread, ignoring the result.
	 */
	public static void voicePlayerGetReadyToPlay(long voiceId) {
		if (currentController == null) {
			return;
		}

		final String script = String.format(
				"window.voiceManager.onVoicePrepared(%d);", voiceId);
		Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				currentController.m_webView.evaluateJavascript(script, null);
			}
		});
	}

	/**
	 * Reports to the page's voiceManager that the given voice id could not be prepared; the null
	 * check and UI-thread posting match voicePlayerGetReadyToPlay.
	 */
	public static void voicePlayerDidFailToPrepare(long voiceId) {
		if (currentController == null) {
			return;
		}

		final String script = String.format("window.voiceManager.didFailToPrepare(%d);",
				voiceId);
		Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				currentController.m_webView.evaluateJavascript(script, null);
			}
		});
	}

	/**
	 * Tells the page's voiceManager that playback of this id is about to start.
	 */
	public static void voicePlayerWillStartPlaying(long voiceId) {
		if (currentController == null) {
			return;
		}

		final String script = String.format(
				"window.voiceManager.willStartPlaying(%d);", voiceId);
		Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				currentController.m_webView.evaluateJavascript(script, null);
			}
		});
	}

	/**
	 * Tells the page's voiceManager that playback of this id has ended.
	 */
	public static void voicePlayerDidFinishPlaying(long voiceId) {
		if (currentController == null) {
			return;
		}

		final String script = String.format("window.voiceManager.didFinishPlaying(%d);",
				voiceId);
		Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				currentController.m_webView.evaluateJavascript(script, null);
			}
		});
	}

	/**
	 * Takes no id; the page is told that every prepared voice has been discarded.
	 */
	public static void onAllVoicesDiscarded() {
		if (currentController == null) {
			return;
		}

		final String script = String.format("window.voiceManager.onAllVoicesDiscarded();");
		Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				currentController.m_webView.evaluateJavascript(script, null);
			}
		});
	}

	/**
	 * The key is namespaced as "als.<device UUID>.<key>" before storing, so a key "bgm" becomes
	 * "als.<uuid>.bgm". Key and value are placed between single quotes as they are, so neither may
	 * contain a single quote or a backslash.
	 */
	public void setLocalStorageItem(String key, String value) {
		if (currentController == null) {
			return;
		}

		final String script = String.format("window.localStorage.setItem('%s', '%s');",
				String.format("als.%s.%s", UtilityAndroid.getUUID(), key), value);
		Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				currentController.m_webView.evaluateJavascript(script, null);
			}
		});
	}

	/**
	 * Asks the page's own nativeToJsService to wipe its web storage; native code does not touch
	 * the storage directly.
	 */
	public void clearWebStorageData() {
		if (currentController == null) {
			return;
		}

		final String script = String.format("window.nativeToJsService.clearWebStorageData();");
		Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				currentController.m_webView.evaluateJavascript(script, null);
			}
		});
	}

	public static void setTutorialId(int tutorialId) {
		if (currentController == null) {
			return;
		}
		// The value 9999 releases the page's tutorial manager; any other id is passed to
		// tutorialManager.hub. Both branches are evaluated on the UI thread.
		if (9999 == tutorialId) {
			final String script = String.format("window.releaseTutorialManager();");
			Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					currentController.m_webView.evaluateJavascript(script, null);
				}
			});
		} else {
			final String script = String.format("window.tutorialManager.hub("
					+ tutorialId + ");");
			Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					currentController.m_webView.evaluateJavascript(script, null);
				}
			});
		}
	}

	/**
	 * Appends "__" and a 14-digit local-time stamp to the id, in the same shape updateIDs encodes,
	 * so "abc" becomes "abc__" followed by 14 digits.
	 */
	public static String formatCyIdentify(String id) {
		String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss")
				.format(new Timestamp(new Date().getTime()));

		return id + "__" + timeStamp;
	}

	/**
	 * Entry point for showing a page. All work is posted to the UI thread. With a live controller
	 * it resizes the existing layout, navigates by script and hides everything before an optional
	 * fade-in. Without one it registers the voice delegate and builds a new controller. Either way
	 * the controller is recorded in AppActivity under tag and made the current tag.
	 */
	public static void openWebview(String url, int webViewWidth,
			int webViewHeight, int dispLeft, int dispBottom, int deviceWidth,
			int deviceHeight, boolean fadeEnabled, final Boolean withCloseBar,
			final AppActivity appActivity, boolean display, final long tag) {

		Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Log.i("webview", "withCloseBar = " + String.valueOf(withCloseBar));
                Point p = appActivity.getGlViewSize();
                int VisibleHeight = webViewHeight;
				if (currentController != null) {
					Log.d("webview", "ウェブビューを再利用します");
					currentController.setCloseBar(withCloseBar);
					// With the GL view 1000 pixels high, a 20-pixel GL vertical margin and a
					// 800-pixel web view, the top margin is 1000-800+20=220, which pins the view
					// to the bottom. A web view of 1000 pixels or more keeps only the 20-pixel
					// margin.
					int verticalMargin;
					if(VisibleHeight>=p.y) {
                        verticalMargin=appActivity.getGlViewVarticalMargin();
                    } else {
					    verticalMargin=p.y-VisibleHeight+appActivity.getGlViewVarticalMargin();
                    }
					// On reuse the width is the full GL view width p.x; the webViewWidth argument
					// is used only for the debug buttons.
					FrameLayout.LayoutParams viewParams = new FrameLayout.LayoutParams(
							p.x,
							webViewHeight);
					viewParams.setMargins(appActivity.getGlViewHorizontalMargin(), verticalMargin,
							appActivity.getGlViewHorizontalMargin(), dispBottom);
					currentController.m_webLayout.setLayoutParams(viewParams);

					if (UtilityAndroid.isDebug()) {
						// The debug buttons are shifted 170 pixels further in, and the computed
						// vertical margin is added to their bottom input.
						FrameLayout.LayoutParams reloadParams = buildReloadButtonLayoutParams(
								webViewWidth, VisibleHeight, dispLeft+170, dispBottom + verticalMargin,
								deviceWidth, deviceHeight);
						currentController.m_buttonLayout
								.setLayoutParams(reloadParams);
						FrameLayout.LayoutParams closeParams = buildCloseButtonLayoutParams(
								webViewWidth, VisibleHeight, dispLeft+170, dispBottom + verticalMargin,
								deviceWidth, deviceHeight);
						currentController.m_closeButtonLayout
								.setLayoutParams(closeParams);
					}

					final String script = String.format(
								"location.href = '%s';", url);
					currentController.m_webView.evaluateJavascript(script,
							new ValueCallback<String>() {
								@Override
								public void onReceiveValue(String s) {
									shouldStartLoadURL(url);
								}
							});

					// Views are hidden first, so the fade-in below starts from a hidden state,
					// matching the newly built path.
					currentController.m_linearLayout.setVisibility(View.GONE);
					currentController.m_fadeView.setVisibility(View.GONE);

					if (UtilityAndroid.isDebug()) {
						currentController.m_buttonLayout
								.setVisibility(View.GONE);
                        currentController.m_closeButtonLayout
                            .setVisibility(View.GONE);
					}
					if (display) {
						currentController.setFadeInAnimation(fadeEnabled,
								appActivity);
					}
				} else {
					Log.d("webview", "ウェブビューを新規生成します");
					// Native voice callbacks are registered only when a new controller is built,
					// before any page can request a voice.
					initVoiceDelegate();
					currentController = new WebViewController(url, webViewWidth,
							webViewHeight, dispLeft, dispBottom, deviceWidth,
							deviceHeight, fadeEnabled, appActivity);
					currentController.setCloseBar(withCloseBar);
					if (display) {
						currentController.setFadeInAnimation(fadeEnabled,
								appActivity);
					}
				}
				// Stored after either branch, so setFadeInAnimation's end callback sees the latest
				// value. With fadeEnabled false, though, it reads the previous value, because it
				// runs before this line.
				currentController.withCloseBar = withCloseBar;
				AppActivity._tagCurrentWebView = tag;
				AppActivity._webViewHashMap.put(tag, currentController);
			}
		});

	}

	public static void setWebTimer(String timerId, int duration) {
		if (currentController == null) {
			return;
		}

		final String script = String.format(
				"window.nativeToJsService.setWebTimer('%s', %d);", timerId,
				duration);
		Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				currentController.m_webView.evaluateJavascript(script, null);
			}
		});
	}

	public static void cancelWebTimer(String timerId) {
		if (currentController == null) {
			return;
		}

		final String script = String.format(
				"window.nativeToJsService.cancelWebTimer('%s');", timerId);
		Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				currentController.m_webView.evaluateJavascript(script, null);
			}
		});
	}

	/**
	 * The methods declared native below have their bodies supplied through JNI by a native library
	 * the app loads; each call goes straight into native code.
	 */
	public static native void shouldStartLoadURL(String url);

	public static native void didChangeNickNameToWeb();

	public static native void didFinishLoad();

	public static native void didFailLoadWithError(long code,
			String description, String failingUrl);

	static public native void buyPointWithUrl(int c, String pid, String url);

	public static native void showMinorsInputDialog();

	public static native void playOpeningMovie();

	public static native String isExistStorySaveDataToWeb();

	public static native void deleteSavedStoryData();

	public static native void removeChapterData(int chapterId);

	public static native void showInstructionOfGlobalMenu();

	public static native void hideInstructionOfGlobalMenu();

	public static native void showInstructionOfDurningEventIcon();

	public static native void hideInstructionOfDurningEventIcon();

	public static native void setAdvertisementEvent(int eventId);

	public static native void timeoutWebTimer(String timerId);

	public static native String getWebAmebaUrl();

	public static native void changeInstructionOfAllButtonsEnable(
			boolean isEnable);

	public static native void changeInstructionOfSpecifiedButtonsEnable(
			int buttonsIndex);

	public static native void playEffect(int id);

	public static native void stopAllEffect();

	public static native void changeBgmVolume(int volume);

	public static native void playBgm(int id);

	public static native void stopAllBgm();

	public static native void changeSeVolume(int volume);

	public static native void changeVoiceVolume(int volume);

	public static native String getAppVer();

	public static native String getBuildNum();

	public static native long prepareVoiceByVoiceCodeAndURL(
			String keyByVoiceCode, String keyByURL);

	public static native void playVoice(long voiceId);

	public static native void stopVoice(long voiceId);

	public static native void stopAllVoice();

	public static native void releaseVoice(long voiceId);

	public static native void clearVoiceCache();

	public static native int getVoiceVolume();

	public static native void setVoiceVolume(int volume);

	public static native void initVoiceDelegate();

	public static native void openInBrowser(String url);

	public static native String getBgmEnabled();

	public static native void setBgmEnabled(String enabled);

	public static native String getSeEnabled();

	public static native void setSeEnabled(String enabled);

	public static native String getVoiceSetting();

	public static native void setVoiceSetting(String index);

	public static native String getVibrationSetting();

	public static native void setVibrationSetting(String index);

	public static native String getLocalNotificationSetting(String name);

	public static native void setLocalNotificationSetting(String name,
			String index);

	public static native String encodeId(String id, String key);

	public static native String decodeId(String id, String key);

	public static native String createKey(int length);

	public static native void recoveryIap();

	public static native void fadeOutAllBgm();

	/**
	 * Handles navigation, errors, page completion and font requests for the single WebView.
	 */
	class KBWebViewClient extends WebViewClient {

		@Override
		public void onReceivedHttpAuthRequest(WebView view,
				HttpAuthHandler handler, String host, String realm) {
			// Every HTTP authentication challenge is answered with the same fixed user and
			// password, whatever the host or realm.
			handler.proceed("als", "PASSWORD_PLACEHOLDER");
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final String url) {
			if (url.startsWith("application://")) {
				LinkedHashMap<String, String> params = UtilityAndroid
						.getParams(url);

				if (params.containsKey("func")) {
					shouldStartLoadURL(url);
					return true;
				}
			} else if (url.startsWith("market://")) {
				return true;
			}

			return false;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Native code is told about every main load error with the error code, description and
			// URL.
			didFailLoadWithError(errorCode, description, failingUrl);

			Map<String, String> props = new LinkedHashMap<String, String>();
			props.put("url", view.getUrl());
			props.put("error_code", String.valueOf(errorCode));
			props.put("description", description);

		}

		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		@Override
		public void onReceivedHttpError(WebView view, WebResourceRequest request,
				WebResourceResponse response) {
			// On API 21 and later, the HTTP status code and reason phrase are read from the
			// response; older versions record empty strings.
			Map<String, String> props = new LinkedHashMap<String, String>();
			props.put("url", view.getUrl());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				props.put("error_code", String.valueOf(response.getStatusCode()));
				props.put("description", response.getReasonPhrase());
			} else {
				props.put("error_code", "");
				props.put("description", "");
			}

		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Before the first updateIDs, the page calls android.updateIDs(true) whenever
			// localStorage exists, so the IDs get written. Once they are written, each finished
			// page is reported to native code as didFinishLoad instead.
			if(!currentController.isUpdatedIDs()) {
				view.loadUrl("javascript:android.updateIDs(window.localStorage != null);");
			} else {
				didFinishLoad();
			}
			// Runs after every page. If localStorage has no 'uuid' item, the page asks for a new
			// ID write, which writes the IDs, reloads the page and comes back here.
			view.loadUrl("javascript:android.updateIDs(window.localStorage.getItem('uuid') == null);");

			String[] strArray = url.split("/", 0);
			String webAmebaUrl = getWebAmebaUrl();

			// The white overlay stays only when the URL's host equals the native getWebAmebaUrl()
			// value. Any other host, or a URL with fewer than three "/"-separated parts, hides the
			// overlay.
			if (strArray.length > WEB_VIEW_CHECK_INDEX && webAmebaUrl.equals(strArray[WEB_VIEW_CHECK_INDEX]))
			{
			} else {
				m_fadeView.setVisibility(View.GONE);
			}
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view,
				String url) {

			// Serve .otf font requests from the bundled assets.
			if (url.contains(".otf")) {
				// File.getName keeps the text after the last "/", so a request ending "/css/a.otf"
				// is served from the bundled asset "fonts/a.otf".
				File fontFile = new File(url);
				String fontFileName = fontFile.getName();

				InputStream fontStream = null;

				try {
					fontStream = Cocos2dxHelper.getActivity().getAssets()
							.open("fonts/" + fontFileName);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					// A font not found among the assets falls back to the WebView's normal network
					// loading.
					return super.shouldInterceptRequest(view, url);
				} catch (IOException e) {
					e.printStackTrace();
					return super.shouldInterceptRequest(view, url);
				}

				// For a .otf URL, getFileExtensionFromUrl gives "otf", so the MIME type is
				// "application/x-font-otf".
				String mimeType = "application/x-font-"
						+ MimeTypeMap.getFileExtensionFromUrl(url);
				WebResourceResponse webResourceResponse = new WebResourceResponse(
						mimeType, "UTF-8", fontStream);
				try {
					@SuppressWarnings("serial")
					HashMap<String, String> responseHeaders = new HashMap<String, String>() {
						{
							put("Access-Control-Allow-Origin", "*");
						}
					};
					// The wildcard CORS header lets pages on other origins use the font. Response
					// headers can only be set from API 21 on; below that the font is served
					// without them.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						webResourceResponse
								.setResponseHeaders(responseHeaders);
					}
				} catch (java.lang.NoSuchMethodError nsme) {
					nsme.printStackTrace();
				}
				return webResourceResponse;
			}

			return super.shouldInterceptRequest(view, url);
		}
	}

	/**
	 * Root column for the WebView and close bar. The weight sum of 10 makes the children's weights
	 * act as tenths of the height: 9 plus 1 with the bar, 10 without it.
	 */
	private static LinearLayoutEx createRootLinearLayout(AppActivity appActivity) {
		LinearLayout.LayoutParams viewParams = new android.widget.LinearLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		LinearLayoutEx l = new LinearLayoutEx(appActivity);
		l.setLayoutParams(viewParams);
		l.setOrientation(LinearLayout.VERTICAL);
		l.setWeightSum(10.0f);
		l.setBackgroundColor(Color.BLACK);
		return l;
	}

	private static FrameLayout createWebViewLayout(AppActivity appActivity) {
		return new FrameLayout(appActivity);
	}

	/**
	 * Places the layout on a device-sized canvas. With deviceHeight 1136, webViewHeight 900 and
	 * dispBottom 36, the top margin is (1136-900-36)/2=100. With deviceWidth 640, dispLeft 0 and
	 * webViewWidth 640, the right margin is 0.
	 */
	private static FrameLayout.LayoutParams buildWebViewLayoutParams(
			int webViewWidth, int webViewHeight, int dispLeft, int dispBottom,
			int deviceWidth, int deviceHeight) {
		FrameLayout.LayoutParams viewParams = new FrameLayout.LayoutParams(
				webViewWidth, webViewHeight);
		viewParams.setMargins(dispLeft, ((deviceHeight - webViewHeight - dispBottom)/2),
				((deviceWidth - dispLeft - webViewWidth)/2), dispBottom);
		viewParams.gravity=Gravity.NO_GRAVITY;
		return viewParams;
	}

	@SuppressLint("SetJavaScriptEnabled")
	public WebView createWebView(Activity activity) {
		WebView webView = new WebView(activity);
		// JavaScript must be on for the bridge and for every evaluateJavascript call in this
		// class.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		// Exposes JSBridge to pages as window.android; the injected scripts in onPageFinished call
		// android.updateIDs through it.
		webView.addJavascriptInterface(new JSBridge(), "android");
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);

		webView.setWebChromeClient(new WebChromeClient());
		
		// localstorage設定
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// DOM storage and the database are kept in an app-private "localstorage" directory, so
		// updateIDs' localStorage items survive restarts.
		String path = activity.getApplicationContext()
				.getDir("localstorage", Activity.MODE_PRIVATE).getPath();
		webView.getSettings().setDatabasePath(path);

		// 設定ここまで

		// setLayoutParamsの設定
		LinearLayout.LayoutParams viewParams = new android.widget.LinearLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		// Height 0 with weight 9 gives the WebView nine tenths of the root column; setCloseBar
		// later switches between 9 and 10.
		viewParams.height = 0;
		viewParams.weight = 9.0f;
		webView.setLayoutParams(viewParams);
		// ここまで

		return webView;
	}

	/**
	 * Debug-only reload button. If the image asset fails to load, the view is still added but has
	 * no image and no click handler.
	 */
	private FrameLayout createReloadButtonView(AppActivity appActivity) {
		FrameLayout f = new FrameLayout(appActivity);
		ImageView button = new ImageView(appActivity);
		try {
			Bitmap bitmap = UtilityAndroid.decodeAsset(appActivity, WEB_VIEW_UPDATE_BUTTON_PATH);
			button.setImageBitmap(bitmap);

			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					m_webView.reload();
				}
			});

		} catch (IOException e) {
			Log.d("Assets", "Error");
		}
		f.addView(button);

		return f;
	}

	/**
	 * Scales the 64-pixel button by deviceWidth/640 on wider screens, so a 1280-pixel device gets
	 * 128×128 while a 480-pixel device stays at 64. The left margin is deviceWidth-dispLeft-width,
	 * so with dispLeft 0 on 1280 pixels the button starts at 1152, flush with the right edge.
	 */
	private static FrameLayout.LayoutParams buildReloadButtonLayoutParams(
			int webViewWidth, int webViewHeight, int dispLeft, int dispBottom,
			int deviceWidth, int deviceHeight) {

		float rito = 1;
		if (WEB_VIEW_BASE_WIDTH < deviceWidth) {
			rito = (float) deviceWidth / WEB_VIEW_BASE_WIDTH;
		}
		int width = (int) (WEB_VIEW_UPDATE_BUTTON_SIZE * rito);
		int height = (int) (WEB_VIEW_UPDATE_BUTTON_SIZE * rito);

		FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(
				width, height);

		int leftMargin = deviceWidth - dispLeft;
		int topMargin = deviceHeight - webViewHeight - dispBottom;
		int rightMargin = leftMargin - width;
		int bottomMargin = topMargin + height / 2;

		buttonParams.setMargins(rightMargin, topMargin,
				deviceWidth - dispLeft - webViewWidth, bottomMargin);
		buttonParams.gravity=Gravity.NO_GRAVITY;
		return buttonParams;
	}

    /**
     * Debug-only close button. It calls removeWebView without a fade, which hides the views but
     * keeps the controller.
     */
    private FrameLayout createCloseButtonView(final AppActivity appActivity) {
        FrameLayout f = new FrameLayout(appActivity);
        ImageView button = new ImageView(appActivity);
        try {
            Bitmap bitmap = UtilityAndroid.decodeAsset(appActivity, WEB_VIEW_CLOSE_BUTTON_PATH);
            button.setImageBitmap(bitmap);

            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    removeWebView(false, appActivity);
                }
            });

        } catch (IOException e) {
            Log.d("Assets", "Error");
        }
        f.addView(button);

        return f;
    }

    /**
     * Same sizing as the reload button, but the left margin subtracts twice the width: at
     * deviceWidth 1280 it is 1280-256=1024, one button to the left of the reload button.
     */
    private static FrameLayout.LayoutParams buildCloseButtonLayoutParams(
            int webViewWidth, int webViewHeight, int dispLeft, int dispBottom,
            int deviceWidth, int deviceHeight) {

        float rito = 1;
        if (WEB_VIEW_BASE_WIDTH < deviceWidth) {
            rito = (float) deviceWidth / WEB_VIEW_BASE_WIDTH;
        }
        int width = (int) (WEB_VIEW_UPDATE_BUTTON_SIZE * rito);
        int height = (int) (WEB_VIEW_UPDATE_BUTTON_SIZE * rito);

        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(
                width, height);

        int leftMargin = deviceWidth - dispLeft;
        int topMargin = deviceHeight - webViewHeight - dispBottom;
        int rightMargin = leftMargin - width*2;
        int bottomMargin = topMargin + height / 2;

        buttonParams.setMargins(rightMargin, topMargin,
            deviceWidth - dispLeft - webViewWidth, bottomMargin);
        buttonParams.gravity=Gravity.NO_GRAVITY;
        return buttonParams;
    }

	/**
	 * Red full-width bar taking one tenth of the column, shown under the page. Tapping it hides
	 * the web view at once. As with the debug buttons, a failed image load leaves it without a
	 * click handler.
	 */
	private ImageButton createCloseBar(final AppActivity appActivity) {
		ImageButton button = new ImageButton(appActivity);
		LinearLayout.LayoutParams viewParams = new android.widget.LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		viewParams.height = 0;
		viewParams.weight = 1.0f;
		button.setLayoutParams(viewParams);
		button.setBackgroundColor(Color.RED);
		try {
			Bitmap bitmap = UtilityAndroid.decodeAsset(appActivity, WEB_VIEW_CLOSE_BUTTON_PATH);
			button.setImageBitmap(bitmap);

			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					removeWebView(false, appActivity);

				}
			});
		} catch (IOException e) {
			Log.d("Assets", "Error");
		}
		return button;
	}

	/**
	 * Adds or removes the bar and re-weights the WebView to fill the freed tenth. Checking
	 * getParent keeps the bar from being added twice or removed when it is absent, so repeated
	 * calls with the same flag do nothing.
	 */
	private void setCloseBar(boolean withCloseBar) {
		if (withCloseBar) {
			if (m_closeBar.getParent() == null) {
				m_linearLayout.addView(m_closeBar);
			}
			LinearLayout.LayoutParams viewParams = new android.widget.LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			viewParams.height = 0;
			viewParams.weight = 9.0f;
			m_webView.setLayoutParams(viewParams);
		} else {
			if (m_closeBar.getParent() != null) {
				m_linearLayout.removeView(m_closeBar);
			}
			LinearLayout.LayoutParams viewParams = new android.widget.LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			viewParams.height = 0;
			viewParams.weight = 10.0f;
			m_webView.setLayoutParams(viewParams);
		}
	}

	/**
	 * White full-size overlay over the page. Its empty click handler makes it clickable, so taps
	 * on it are consumed.
	 */
	private ImageView createFadeView(AppActivity appActivity) {
		ImageView view = new ImageView(appActivity);
		view.setBackgroundColor(Color.WHITE);

		// Swallows taps so they don't reach the views underneath.
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		return view;
	}

	/**
	 * Reveals the page after openWebview has hidden it. With fading, everything becomes visible
	 * when the fade_in ends. Without it, the views are shown at once. The fade overlay is hidden
	 * at the end of the fade only if the page already requested it.
	 */
	private void setFadeInAnimation(boolean fadeEnabled,
			final AppActivity appActivity) {
		// Detaches the previous animation's listener, so a fade still in progress cannot change
		// visibility after this one starts.
		if (null != m_anim) {
			m_anim.setAnimationListener(null);
		}

		m_webLayout.clearAnimation();
		if (UtilityAndroid.isDebug()) {
			m_buttonLayout.clearAnimation();
			m_closeButtonLayout.clearAnimation();
		}
		
		if (true == fadeEnabled) {

			m_anim = AnimationUtils.loadAnimation(
					appActivity.getBaseContext(),
					android.R.anim.fade_in);

			m_webLayout.startAnimation(m_anim);

			m_anim.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationEnd(Animation anim) {
					m_linearLayout.setVisibility(View.VISIBLE);

					if (UtilityAndroid.isDebug()) {
                        m_closeButtonLayout.setVisibility(View.VISIBLE);
						m_buttonLayout.setVisibility(View.VISIBLE);
					}
					if(withCloseBar) {
						m_closeBar.setVisibility(View.VISIBLE);
					}
					if(1==isHideFadeView) {
						m_fadeView.setVisibility(View.GONE);
					}
				}

				public void onAnimationRepeat(Animation anim) {
				}

				public void onAnimationStart(Animation anim) {
				}
			});
		} else {
			m_linearLayout.setVisibility(View.VISIBLE);
			if (UtilityAndroid.isDebug()) {
				m_buttonLayout.setVisibility(View.VISIBLE);
				m_closeButtonLayout.setVisibility(View.VISIBLE);
			}
			if(withCloseBar) {
				m_closeBar.setVisibility(View.VISIBLE);
			}
		}

	}


	/**
	 * Methods called from page JavaScript through window.android. They run on the WebView's bridge
	 * thread rather than the UI thread, so view work is posted with runOnUiThread. Calls into the
	 * game engine are posted with runOnGLThread; the rest call native code directly on the bridge
	 * thread.
	 */
	public static class JSBridge {
		@JavascriptInterface
		public void updateIDs(boolean update) {
			if(update) {
				currentController.updateIDs();
			}
		}
		
		@JavascriptInterface
		public final String checkEncodedUUID(String stringOfCrypted) {
			String[] strArray = stringOfCrypted.split("__", 0);
			String cy = "";
			if (!strArray[0].equals("null")) {
				cy = decodeId(strArray[0], strArray[1]);
				strArray = cy.split("__", 0);
				cy = strArray[0];
			}
			return cy;
		}

		@JavascriptInterface
		public String getAppVer() {
			return WebViewController.getAppVer();
		}

		@JavascriptInterface
		public String getBuildNum() {
			return WebViewController.getBuildNum();
		}

		@JavascriptInterface
		public void openInBrowser(String url) {
			WebViewController.openInBrowser(url);
		}

		@JavascriptInterface
		public void setBgmEnabled(String str) {
			WebViewController.setBgmEnabled(str);
		}

		@JavascriptInterface
		public String getBgmEnabled() {
			return WebViewController.getBgmEnabled();
		}

		@JavascriptInterface
		public void setSeEnabled(String str) {
			WebViewController.setSeEnabled(str);
		}

		@JavascriptInterface
		public String getSeEnabled() {
			return WebViewController.getSeEnabled();
		}

		@JavascriptInterface
		public void setVoiceSetting(String str) {
			WebViewController.setVoiceSetting(str);
		}

		@JavascriptInterface
		public String getVoiceSetting() {
			return WebViewController.getVoiceSetting();
		}

		@JavascriptInterface
		public void setVibrationSetting(String str) {
			WebViewController.setVibrationSetting(str);
		}

		@JavascriptInterface
		public String getVibrationSetting() {
			return WebViewController.getVibrationSetting();
		}

		@JavascriptInterface
		public void setLocalNotificationSetting(String name, String index) {
			WebViewController.setLocalNotificationSetting(name, index);
		}

		@JavascriptInterface
		public String getLocalNotificationSetting(String name) {
			return WebViewController.getLocalNotificationSetting(name);
		}

		@JavascriptInterface
		public void changeVoiceVolume(int volume) {
			WebViewController.changeVoiceVolume(volume);
		}

		@JavascriptInterface
		public void changeBgmVolume(int volume) {
			WebViewController.changeBgmVolume(volume);
		}

		@JavascriptInterface
		public void changeSeVolume(int volume) {
			WebViewController.changeSeVolume(volume);
		}

		@JavascriptInterface
		public void playBGMById(int id) {
			WebViewController.playBgm(id);
		}

		@JavascriptInterface
		public void playSEById(int id) {
			WebViewController.playEffect(id);
		}

		@JavascriptInterface
		public void stopBgm() {
			WebViewController.stopAllBgm();
		}

		@JavascriptInterface
		public void fadeOutBgm() {
			WebViewController.fadeOutAllBgm();
		}

		@JavascriptInterface
		public void stopSe() {
			WebViewController.stopAllEffect();
		}

		@JavascriptInterface
		public long prepareVoiceByVoiceCodeAndURL(String keyByVoiceCode, String keyByURL) {
			// The native voice id goes back to the page as a JavaScript number. Later play, stop
			// and release calls and the voiceManager callbacks identify the voice by it.
			long voiceId = WebViewController.prepareVoiceByVoiceCodeAndURL(keyByVoiceCode, keyByURL);
			Log.w("KBVoicePlayer", "return value = " + voiceId);
			return voiceId;
		}

		@JavascriptInterface
		public void playVoice(long voiceId) {
			WebViewController.playVoice(voiceId);
		}

		@JavascriptInterface
		public void stopVoice(long voiceId) {
			WebViewController.stopVoice(voiceId);
		}

		@JavascriptInterface
		public void stopAllVoice() {
			WebViewController.stopAllVoice();
		}

		@JavascriptInterface
		public void releaseVoice(long voiceId) {
			WebViewController.releaseVoice(voiceId);
		}

		@JavascriptInterface
		public void clearVoiceCache() {
			WebViewController.clearVoiceCache();
		}

		@JavascriptInterface
		public int getVoiceVolume() {
			return WebViewController.getVoiceVolume();
		}

		@JavascriptInterface
		public void setVoiceVolume(int volume) {
			WebViewController.setVoiceVolume(volume);
		}

		@JavascriptInterface
		public void hideFadeView() {
			// Unlike the controller's own hideFadeView, it also records the request in
			// isHideFadeView, so a fade-in finishing later keeps the overlay hidden.
			Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					currentController.m_fadeView.setVisibility(View.GONE);
					currentController.isHideFadeView = 1;
				}
			});
		}

		@JavascriptInterface
		public void bindAccount() {
		}

		@JavascriptInterface
		public void facebookLogin() {
			// Only one social login is active at a time. With no Facebook token, any Google
			// session is logged out first. With a Facebook token, Facebook is logged out and then
			// validated again. Every path ends in onFBValidate.
			AccessToken currentAccessToken = AccessToken.getCurrentAccessToken();
			if (currentAccessToken == null) {

				if (AppActivity.GoogleToken == null) {
					AppActivity._appActivity.onFBValidate();
				} else {
					AppActivity.GoogleLogOut();
					AppActivity._appActivity.onFBValidate();
				}
			} else {
				AppActivity.FBLogOut();
				AppActivity._appActivity.onFBValidate();
			}

		}

		@JavascriptInterface
		public void facebookLogout() {
			// Passes 1 to snsLogoutFlow for Facebook; googleLogout passes 0.
			AppActivity._appActivity.snsLogoutFlow(1);
		}


		@JavascriptInterface
		public void googleLogin() {
			// Mirror of facebookLogin: a Google session is logged out and started again, and
			// otherwise any Facebook session is logged out before googleLoginFlow.
			AccessToken currentAccessToken = AccessToken.getCurrentAccessToken();
			if (AppActivity.GoogleToken == null) {
				if (currentAccessToken == null) {
					AppActivity._appActivity.googleLoginFlow();
				} else {
					AppActivity.FBLogOut();
					AppActivity._appActivity.googleLoginFlow();
				}
			} else {
				AppActivity.GoogleLogOut();
				AppActivity._appActivity.googleLoginFlow();
			}
		}

		@JavascriptInterface
		public void googleLogout() {
			AppActivity._appActivity.snsLogoutFlow(0);
		}


		@JavascriptInterface
		public void startReport() {
			Log.d("webview", "開始客服回報");
		}

		@JavascriptInterface
		public String getCurrentAppVersion() {
			return UtilityAndroid.getAppVersion();
		}

		@JavascriptInterface
		public String getCurrentOsVersion() {
			return String.valueOf(UtilityAndroid.getOSVersion());
		}

		@JavascriptInterface
		public void copyClipboard(final String text) {
			// Copied on the UI thread; a null text is ignored.
			Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// クリップボードにコピーする
					if (text != null) {
						ClipboardService.copy(text, Cocos2dxHelper.getActivity());
					}
				}
			});

		}


		@JavascriptInterface
		public void startLoadURL(String url) {
			WebViewController.shouldStartLoadURL(url);
		}

		@JavascriptInterface
		public void buyPoint(final String c, final String pid, final String url) {
			// The native purchase runs on the GL thread. c must be a decimal integer string,
			// because Integer.parseInt throws NumberFormatException there otherwise.
			Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity
					.getContext();
			activity.runOnGLThread(new Runnable() {

				@Override
				public void run() {
					WebViewController.buyPointWithUrl(Integer.parseInt(c), pid,
							url);
				}
			});
		}

		@JavascriptInterface
		public void requestToSetBirthday() {
			Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity
					.getContext();
			activity.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					WebViewController.showMinorsInputDialog();
				}
			});
		}

		@JavascriptInterface
		public void playOpeningMovie() {
			Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity
					.getContext();
			activity.runOnGLThread(new Runnable() {

				@Override
				public void run() {
					WebViewController.playOpeningMovie();
				}
			});
		}

		@JavascriptInterface
		public String isExistStorySaveData() {
			// Called directly on the bridge thread, unlike most engine calls here, because the
			// page needs the returned string.
			return WebViewController.isExistStorySaveDataToWeb();
		}

		@JavascriptInterface
		public void deleteChapterData(final int chapterId) {
			Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity
					.getContext();
			activity.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					WebViewController.removeChapterData(chapterId);
				}
			});
		}

		@JavascriptInterface
		public void hideGlobalMenu() {
			Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity
					.getContext();
			activity.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					WebViewController.hideInstructionOfGlobalMenu();
				}
			});
		}

		@JavascriptInterface
		public void appearGlobalMenu() {
			Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity
					.getContext();
			activity.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					WebViewController.showInstructionOfGlobalMenu();
				}
			});
		}

		@JavascriptInterface
		public void changeAllButtonsStatus(final int isEnabledInteger) {
			Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity
					.getContext();
			activity.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					// Any nonzero integer from the page enables all buttons, and 0 disables them.
					WebViewController
							.changeInstructionOfAllButtonsEnable(isEnabledInteger != 0);
				}
			});
		}

		@JavascriptInterface
		public void changeEachButtonsStatus(final String buttonsIndexString) {
			Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity
					.getContext();
			activity.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					// The index arrives as text and is parsed with Integer.valueOf on the GL
					// thread, so it must be a decimal integer.
					WebViewController
							.changeInstructionOfSpecifiedButtonsEnable(Integer
									.valueOf(buttonsIndexString));
				}
			});
		}

		@JavascriptInterface
		public void hideDurningEventIcon() {
			Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity
					.getContext();
			activity.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					WebViewController.hideInstructionOfDurningEventIcon();
				}
			});
		}

		@JavascriptInterface
		public void showDurningEventIcon() {
			Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity
					.getContext();
			activity.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					WebViewController.showInstructionOfDurningEventIcon();
				}
			});
		}

		@JavascriptInterface
		public void setAdvertisementEvent(int eventId) {
			// Passed straight to native code on the bridge thread, without posting to the GL
			// thread.
			WebViewController.setAdvertisementEvent(eventId);
		}

		@JavascriptInterface
		public void didChangeNickName() {
			Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity
					.getContext();
			activity.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					WebViewController.didChangeNickNameToWeb();
				}
			});
		}

		@JavascriptInterface
		public void deleteSavedStoryData() {
			Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity
					.getContext();
			activity.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					WebViewController.deleteSavedStoryData();
				}
			});
		}

		@JavascriptInterface
		public void timeoutWebTimer(final String timerId) {
			Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity
					.getContext();
			activity.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					// Lets the page report back the timer it was given in setWebTimer, identified
					// by the same timerId.
					WebViewController.timeoutWebTimer(timerId);
				}
			});
		}

		@JavascriptInterface
		public void recoveryIap() {
			Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity
					.getContext();
			activity.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					WebViewController.recoveryIap();
				}
			});
		}

	}


	/**
	 * Builds a spinner dialog with a "Loading..." message that ignores touches outside it.
	 */
	private void showIndicater(Activity activity) {
		ProgressDialog progDialog = new ProgressDialog(activity);
		progDialog.setMessage("Loading...");
		progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progDialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * Dims the page with the white overlay at 75% opacity. hideFadeView restores the alpha to 1,
	 * so the next page-load overlay is opaque again.
	 */
	public void showFadeView(AppActivity appActivity) {
		appActivity.runOnUiThread(new Runnable() {
			public void run() {
				m_fadeView.setVisibility(View.VISIBLE);
				m_fadeView.setAlpha(0.75f);

			}
		});
	}

	public void hideFadeView(AppActivity appActivity) {
		appActivity.runOnUiThread(new Runnable() {
			public void run() {
				m_fadeView.setVisibility(View.GONE);
				m_fadeView.setAlpha(1);

			}
		});
	}

	public void reloadWebView(AppActivity appActivity) {
		appActivity.runOnUiThread(new Runnable() {

			public void run() {
				m_webView.reload();

			}
		});

	}

	/**
	 * Hides the web view without detaching it, so the controller stays current for the next
	 * openWebview. Without a fade, it cancels any running animation and hides everything at once.
	 * With a fade, a fade_out runs and the views are hidden when it ends.
	 */
	public void removeWebView(boolean fadeEnabled, final AppActivity appActivity) {

		if (false == fadeEnabled) {

			appActivity.runOnUiThread(new Runnable() {
				public void run() {

					if (m_webLayout != null) {
						if (null != m_anim) {
							m_anim.setAnimationListener(null);
						}

						m_webLayout.clearAnimation();
						m_linearLayout.setVisibility(View.GONE);
						m_fadeView.setVisibility(View.GONE);
						if (UtilityAndroid.isDebug()) {
							m_buttonLayout.clearAnimation();
							m_closeButtonLayout.clearAnimation();
							m_buttonLayout.setVisibility(View.GONE);
							m_closeButtonLayout.setVisibility(View.GONE);
						}
					}
				}
			});
		} else {
			if (true == fadeEnabled) {
				appActivity.runOnUiThread(new Runnable() {
					public void run() {

						if (m_webLayout != null) {
							m_anim = AnimationUtils
									.loadAnimation(
											appActivity
													.getBaseContext(),
											android.R.anim.fade_out);

							// The listener is cleared on the newly loaded animation before it
							// starts, and the hiding listener is attached afterwards.
							if (null != m_anim) {
								m_anim.setAnimationListener(null);
							}
							m_webLayout.clearAnimation();
							// One Animation instance drives the layout and, in debug builds, both
							// overlay buttons, so they fade together and its listener's end
							// callback does the hiding.
							m_webLayout.startAnimation(m_anim);
							if (UtilityAndroid.isDebug()) {
								m_buttonLayout.clearAnimation();
								m_buttonLayout.startAnimation(m_anim);
								m_closeButtonLayout.clearAnimation();
								m_closeButtonLayout.startAnimation(m_anim);								
							}
							// hide the views once the fade-out ends
							m_anim.setAnimationListener(new Animation.AnimationListener() {
								public void onAnimationEnd(Animation anim) {
									m_linearLayout.setVisibility(View.GONE);
									m_fadeView.setVisibility(View.GONE);
									if (UtilityAndroid.isDebug()) {
										m_buttonLayout.setVisibility(View.GONE);
										m_closeButtonLayout.setVisibility(View.GONE);										
									}

								}

								public void onAnimationRepeat(Animation anim) {
								}

								public void onAnimationStart(Animation anim) {
								}
							});
						}
					}
				});
			}
		}

	}

	/**
	 * Returns null when no page has been opened yet; otherwise the shared controller's WebView.
	 */
	public static WebView getWebView() {
		if (currentController == null) {
			return null;
		} else {
			return currentController.m_webView;
		}
	}


	/**
	 * The only header is X-CY-IDENTIFY, carrying the device UUID in plain form, unlike the
	 * encrypted copies updateIDs writes to localStorage.
	 */
	private static HashMap<String, String> createCustomHeaders() {

		String uuid = UtilityAndroid.getUUID();

		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("X-CY-IDENTIFY", uuid);

		return headers;
	}
	
	/**
	 * Forwards soft-keyboard changes from the root layout to the page. The height reported on show
	 * goes to onShowKeyboard as a decimal integer.
	 */
	LinearLayoutEx.SoftwareKeyboardListener keyboardListener = new LinearLayoutEx.SoftwareKeyboardListener() {
		@Override
		public void onShowSoftwareKeyboard(int height) {
			if(currentController==null) return;
            String script = String.format("window.nativeToJsService.onShowKeyboard(%d);", height);
			Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					currentController.m_webView.evaluateJavascript(script, null);
				}
			});
		}

		@Override
		public void onHideSoftwareKeyboard() {
            ((AppActivity)Cocos2dxHelper.getActivity()).settingNavigationBar();
            if(currentController==null) return;
			String script = String.format("window.nativeToJsService.onHideKeyboard();");
			Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					currentController.m_webView.evaluateJavascript(script, null);
				}
			});
		}
	};


}
