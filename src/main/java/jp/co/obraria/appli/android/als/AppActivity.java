/*
 * Hosts the Cocos2d-x game. onCreate stores the instance in a static field that every static entry
 * point dereferences, so those entry points work only after the activity has been created. The GL
 * view is sized and letterboxed from the real screen size. Facebook and Google sign-in both end in
 * postCodeValidate, which links the account on the server and reloads the web view tagged by
 * _tagCurrentWebView. onActivityResult hands results to the billing helper first, then to the
 * Facebook callback manager, then by request code to Google sign-in, the video player or the
 * compliance screen.
 */
package jp.co.obraria.appli.android.als;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.gency.commons.http.GencyAsyncHttpResponseHandler;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;

import java.util.Arrays;
import java.util.HashMap;

import jp.co.obraria.app.android.lib.iab.v3.util.IabUtilities;
import jp.co.obraria.appli.android.als.view.AlsGLSurfaceView;

import org.apache.http.Header;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONObject;

/**
 * The launcher activity. It lays the GL view out at the game's design ratio, centred with
 * margins, and holds the entry points that native code calls.
 */
public class AppActivity extends Cocos2dxActivity {
	/**
	 * The game's design size. Its ratio, 1136 / 640 = 1.775, is the one the views are fitted to.
	 */
	private static final int DESIGN_WIDTH = 640;
	private static final int DESIGN_HEIGHT = 1136;

	/**
	 * These request codes should not clash with the codes the billing helper or Facebook claim,
	 * because onActivityResult asks those handlers first and they would take a result with a
	 * shared code.
	 */
	private static final int REQUEST_VIDEO = 1;
	private static final int REQUEST_COMPLIANCE = 2;
	private static final int REQUEST_GOOGLE_SIGN_IN = 3;

	/**
	 * Set in onCreate and read by every static entry point; null before that.
	 */
	public static AppActivity _appActivity;
	public static VideoPlayerActivity _videoPlayerActivity;
	/**
	 * Reset to false whenever the REQUEST_VIDEO result comes back, whatever that result is.
	 */
	public static boolean IS_PLAYING_VIDEO = false;
	/**
	 * Tag of the web view that is reloaded after an account link succeeds.
	 */
	public static long _tagCurrentWebView;
	public static HashMap<Long, WebViewController> _webViewHashMap = new HashMap<Long, WebViewController>();
	/**
	 * ID token from the last Google sign-in; GoogleLogOut clears it.
	 */
	public static String GoogleToken;

	private CallbackManager mCallbackManager;
	private GoogleSignInClient mGoogleSignInClient;

	public static AppActivity getInstance() {
		return _appActivity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the static instance already exists while the engine sets
		// itself up.
		_appActivity = this;
		super.onCreate(savedInstanceState);

		mCallbackManager = CallbackManager.Factory.create();
		// Login results reach this callback only through mCallbackManager.onActivityResult, so
		// onActivityResult must keep forwarding them.
		LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				// The Facebook user id serves as the account id, and the email is left empty.
				postCodeValidate(JsonUtils.AccountType.FB.ordinal(), loginResult.getAccessToken().getUserId(),
						"", loginResult.getAccessToken().getToken());
			}

			@Override
			public void onCancel() {
				Log.d("AppActivity", "Facebook login cancelled");
			}

			@Override
			public void onError(FacebookException error) {
				Log.w("AppActivity", "Facebook login failed", error);
			}
		});

		// requestIdToken is what gives account.getIdToken a value in onActivityResult; the web
		// client id comes from resources.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestIdToken(getString(R.string.default_web_client_id))
				.requestEmail()
				.build();
		mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

		// Repeated in onResume, since the system can show the bars again while the activity is
		// away.
		settingNavigationBar();
	}

	@Override
	protected void onResume() {
		super.onResume();
		settingNavigationBar();
	}

	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		// The view is given the design ratio instead of the full screen, and equal margins centre
		// it.
		AlsGLSurfaceView glSurfaceView = new AlsGLSurfaceView(this);
		Point size = getGlViewSize();
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size.x, size.y);
		params.setMargins(getGlViewHorizontalMargin(), getGlViewVarticalMargin(),
				getGlViewHorizontalMargin(), getGlViewVarticalMargin());
		glSurfaceView.setLayoutParams(params);
		return glSurfaceView;
	}

	private Point getScreenSize() {
		Point p = new Point();
		getWindowManager().getDefaultDisplay().getRealSize(p);
		return p;
	}

	/**
	 * The largest rectangle of the design ratio that fits the screen. For example, a 1080x2340
	 * screen gives 1080x1917, and a 1536x2048 one 1153x2048.
	 */
	public Point getGlViewSize() {
		Point screen = getScreenSize();
		// Compares aspect ratios by cross-multiplying in long, with no division and no int
		// overflow; for 1080x2340, 2340*640 = 1497600 >= 1080*1136 = 1226880, so the view takes
		// the full width.
		if ((long) screen.y * DESIGN_WIDTH >= (long) screen.x * DESIGN_HEIGHT) {
			// Full width, with the height rounded down by integer division.
			return new Point(screen.x, screen.x * DESIGN_HEIGHT / DESIGN_WIDTH);
		}
		// Otherwise full height: for 1536x2048, 2048*640/1136 = 1153.
		return new Point(screen.y * DESIGN_WIDTH / DESIGN_HEIGHT, screen.y);
	}

	public int getGlViewHorizontalMargin() {
		// Half the spare width, with an odd pixel dropped: 1536 - 1153 = 383 gives 191 on each
		// side.
		return (getScreenSize().x - getGlViewSize().x) / 2;
	}

	public int getGlViewVarticalMargin() {
		// For 1080x2340 the spare 2340 - 1917 = 423 gives 211 above and below.
		return (getScreenSize().y - getGlViewSize().y) / 2;
	}

	/**
	 * Sticky immersive mode, as in VideoPlayerActivity.
	 */
	public void settingNavigationBar() {
		// With IMMERSIVE_STICKY, a swipe shows the bars only for a while and they hide again
		// without these flags being cleared.
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_IMMERSIVE
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	/**
	 * Called by native code. The result comes back in onActivityResult.
	 */
	public static void playVideo(final String filePath) {
		// Posted to the UI thread so the activity is started there, whatever thread the call came
		// from.
		_appActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(_appActivity, VideoPlayerActivity.class);
				intent.putExtra(VideoPlayerActivity.KEY_VIDEO_FILEPATH, filePath);
				// IS_PLAYING_VIDEO is reset when this request returns.
				_appActivity.startActivityForResult(intent, REQUEST_VIDEO);
			}
		});
	}

	/**
	 * Called by native code. The result comes back in onActivityResult.
	 */
	public static void startComplianceActivity() {
		_appActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_appActivity.startActivityForResult(new Intent(_appActivity, ComplianceActivity.class), REQUEST_COMPLIANCE);
			}
		});
	}

	// Called by native code with the tag given to WebViewController.openWebview. An unknown tag
	// is ignored.
	public static void removeWebView(long tag, boolean fadeEnabled) {
		WebViewController controller = _webViewHashMap.get(tag);
		if (controller != null) {
			controller.removeWebView(fadeEnabled, _appActivity);
		}
	}

	public static void reloadWebView(long tag) {
		WebViewController controller = _webViewHashMap.get(tag);
		if (controller != null) {
			controller.reloadWebView(_appActivity);
		}
	}

	public static void showFadeView(long tag) {
		WebViewController controller = _webViewHashMap.get(tag);
		if (controller != null) {
			controller.showFadeView(_appActivity);
		}
	}

	public static void hideFadeView(long tag) {
		WebViewController controller = _webViewHashMap.get(tag);
		if (controller != null) {
			controller.hideFadeView(_appActivity);
		}
	}

	public static void setLocalStorageItem(long tag, String key, String value) {
		WebViewController controller = _webViewHashMap.get(tag);
		if (controller != null) {
			controller.setLocalStorageItem(key, value);
		}
	}

	public static void clearWebStorageData(long tag) {
		WebViewController controller = _webViewHashMap.get(tag);
		if (controller != null) {
			controller.clearWebStorageData();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result the billing helper takes returns before super runs; any other result passes
		// through super and then to Facebook's manager, which returns true only for its own
		// requests.
		if (IabUtilities.getInstance().handleIAPResult(requestCode, resultCode, data)) {
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
		if (mCallbackManager.onActivityResult(requestCode, resultCode, data)) {
			return;
		}
		switch (requestCode) {
			case REQUEST_GOOGLE_SIGN_IN:
				try {
					// getResult throws ApiException when sign-in failed or was cancelled, and that
					// ends in the log line below.
					GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
					// Stored statically before the server call is made.
					GoogleToken = account.getIdToken();
					postCodeValidate(JsonUtils.AccountType.GOOGLE.ordinal(), account.getId(), account.getEmail(), GoogleToken);
				} catch (ApiException e) {
					Log.w("AppActivity", "Google sign-in failed: " + e.getStatusCode());
				}
				break;
			case REQUEST_VIDEO:
				IS_PLAYING_VIDEO = false;
				// Only a cancelled result with extras sets an error status: a KEY_RESULT of x
				// gives "error:x", while a normal end leaves PLAYER_STATUS unchanged.
				if (resultCode == RESULT_CANCELED && data != null) {
					VideoPlayerActivity.PLAYER_STATUS = "error:" + data.getStringExtra(VideoPlayerActivity.KEY_RESULT);
				}
				break;
			case REQUEST_COMPLIANCE:
				if (data != null) {
					// A result without the extra reads as 0 and is still passed to native code; a
					// null Intent passes nothing.
					onComplianceResult(data.getIntExtra("key.intData", 0));
				}
				break;
		}
	}

	public void onFBValidate() {
		// The outcome comes back through onActivityResult and mCallbackManager to the callback
		// registered in onCreate.
		LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
	}

	public void googleLoginFlow() {
		// Returns in onActivityResult under REQUEST_GOOGLE_SIGN_IN.
		startActivityForResult(mGoogleSignInClient.getSignInIntent(), REQUEST_GOOGLE_SIGN_IN);
	}

	/**
	 * Links the signed-in account to this install on the game server, then reloads the current
	 * web view so the page shows the linked account.
	 */
	private void postCodeValidate(int loginMethodSource, String accountId, String email, String idToken) {
		// Sends this install's stored UUID with the account; Facebook sign-in passes an empty
		// email.
		JSONObject json = JsonUtils.createCodeValidateJson(this, loginMethodSource, accountId,
				UtilityAndroid.getUUID(), email, email, idToken);
		JsonUtils.postJson(this, getString(R.string.api_url), json, new GencyAsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// Reloads whichever tag is current when the response arrives, not when the request
				// was sent; an unknown tag is ignored.
				reloadWebView(_tagCurrentWebView);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Log.w("AppActivity", "account link failed: " + statusCode, error);
			}
		});
	}

	/**
	 * type is a JsonUtils.AccountType ordinal: 0 is Google, 1 is Facebook. The SNS is logged out
	 * only after the server has unlinked it.
	 */
	public void snsLogoutFlow(final int type) {
		// Sends the unlink request for this install's UUID.
		JSONObject json = JsonUtils.createThirdPatryLogoutValidateJson(this, type, UtilityAndroid.getUUID());
		JsonUtils.postJson(this, getString(R.string.api_url), json, new GencyAsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// Any type other than Google's ordinal logs out of Facebook.
				if (type == JsonUtils.AccountType.GOOGLE.ordinal()) {
					GoogleLogOut();
				} else {
					FBLogOut();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Log.w("AppActivity", "account unlink failed: " + statusCode, error);
			}
		});
	}

	public static void GoogleLogOut() {
		// Reads the client through the static instance, so onCreate must have run.
		_appActivity.mGoogleSignInClient.signOut();
		GoogleToken = null;
	}

	public static void FBLogOut() {
		LoginManager.getInstance().logOut();
	}

	public static native void sendFinishBilling(String sku, String orderId);

	/**
	 * Hands the compliance screen's int result to native code.
	 */
	private static native void onComplianceResult(int result);
}
