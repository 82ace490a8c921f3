/*
 * Runs a full-screen gate where the user confirms age and agreement, then returns to its caller
 * through setResult with an int stored under "key.intData". onCreate sizes a SurfaceView to the
 * screen with margins derived from VIDEO_ASPECT_RATIO, loads the stored EULA version and registers
 * this activity for every dialog callback. Each time onResume runs, it either finishes at once,
 * when the age is registered and no minor consent is pending, or shows the dialog. Each callback
 * sets its own result value and finishes; onAgree, adult dismissal and the no-dialog paths also
 * send age data through MinorSender.
 */
package jp.co.obraria.appli.android.als;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.util.Calendar;

import jp.co.obraria.android.minors.MinorSender;
import jp.co.obraria.android.minors.MinorsDialogListener;
import jp.co.obraria.android.minors.MinorsDialogManager;
import jp.co.obraria.android.utils.AsyncHttpTask;

public class ComplianceActivity extends Activity
        implements MinorsDialogListener.OnAgreeListener, MinorsDialogListener.OnDeclineListener,
        MinorsDialogListener.OnCancelListener, MinorsDialogListener.OnDismissListener,
        AsyncHttpTask.OnResponseReceive {
    /**
     * Key in this activity's private preferences; its stored value is the EULA version passed to
     * the dialog manager.
     */
    private static final String PREF_KEY = "eulaVersion";
    private int eulaVersion = 1;
    private boolean isReset = false;
    protected SharedPreferences mPref;
    MinorsDialogManager mMinorsDialogManager;
    public static SurfaceView mSurfaceView;
    public static float VIDEO_ASPECT_RATIO = 1.775f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();

        Point p = new Point();
        disp.getSize(p);

        float videoX = p.x;
        float videoY = p.y;
        // viewport compulsion
        int left = 0;
        int top = 0;

        // Example: a 1080x1920 screen gives a ratio of 0.5625, below 1.775, so nextHeight is about
        // 608 and top is (1920 - 608) / 2, about 655. A 2400x1080 screen gives nextWidth of about
        // 1917 and left of about 241.
        float currentRatio = videoX / videoY;
        // vertical align
        if (currentRatio < VIDEO_ASPECT_RATIO) {
            float nextHeight = videoX / VIDEO_ASPECT_RATIO;
            top = (int) ((videoY - nextHeight) / 2);
        } else { // horizontal align
            float nextWidth = videoY * VIDEO_ASPECT_RATIO;
            left = (int) ((videoX - nextWidth) / 2);
        }

        RelativeLayout relLayout = new RelativeLayout(this);

        mSurfaceView = new SurfaceView(this);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(p.x, p.y);
        lp.setMargins(left, top, left, top);

        relLayout.addView(mSurfaceView, lp);
        setContentView(relLayout);


        // getPreferences uses a file private to this activity, so the stored version is separate
        // from other activities' preferences.
        mPref = getPreferences(MODE_PRIVATE);
        eulaVersion = mPref.getInt(PREF_KEY, eulaVersion);
        mMinorsDialogManager = new MinorsDialogManager(this, eulaVersion, getFragmentManager());
        mMinorsDialogManager.setOnCancelListener(this);
        mMinorsDialogManager.setOnDeclineListener(this);
        mMinorsDialogManager.setOnAgreeListener(this);
        mMinorsDialogManager.setOnDismissListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A version bumped by reset() is applied to the manager here, on the next resume, and only
        // once.
        if (isReset) {
            isReset = false;
            if (mMinorsDialogManager != null) {
                mMinorsDialogManager.setEulaVer(eulaVersion);
            }
        }
        // Result values in this class: 0 for a minor on dismiss, 1 for cancel, 2 for agree, adult
        // dismiss and the paths here that finish at once, and 3 for decline.
        if (mMinorsDialogManager.isAgeRegist()) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putInt("key.intData", 2);
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);

            // A minor finishes without the dialog only when minor consent is already recorded;
            // otherwise the dialog is shown again.
            if (mMinorsDialogManager.isMinor(this, Calendar.getInstance())) {
                if (mMinorsDialogManager.isMinorAgreed()) {
                    sendAgeDataToLauncher();
                    finish();
                } else {
                    mMinorsDialogManager.show();
                }
            } else {
                sendAgeDataToLauncher();
                finish();
            }
        } else {
            mMinorsDialogManager.show();
        }
    }

    private void sendAgeDataToLauncher() {
        MinorSender.sendToCYLauncherServer(this, mMinorsDialogManager, UtilityAndroid.getUUID(), this);
    }

    /**
     * Acts only after agreement has been given. isReset blocks a second bump before onResume
     * applies the first one. For example, version 1 becomes 2, and commit writes it synchronously.
     */
    public void reset() {
        if (mMinorsDialogManager.isAgreement()) {
            if (isReset) {
                return;
            }

            isReset = true;
            eulaVersion++;
            mPref.edit().putInt(PREF_KEY, eulaVersion).commit();
        }
    }

    @Override
    public void onDismiss() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // A minor's dismissal returns 0 and sends no age data; an adult's dismissal returns 2 and
        // sends it.
        if (mMinorsDialogManager.isMinor(this, Calendar.getInstance())) {
            bundle.putInt("key.intData", 0);
        } else {
            bundle.putInt("key.intData", 2);
            sendAgeDataToLauncher();
        }
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * The response from the age-data request is ignored.
     */
    @Override
    public void onResponseReceive(String maPointData) {
    }

    @Override
    public void onCancel() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("key.intData", 1);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onAgree() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("key.intData", 2);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);

        sendAgeDataToLauncher();
        finish();
    }

    @Override
    public void onDecline() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("key.intData", 3);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }
}
