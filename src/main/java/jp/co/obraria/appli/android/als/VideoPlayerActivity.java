/*
 * Plays a video asset full-screen in landscape, inside a SurfaceView whose size and centring come
 * from AppActivity.getGlViewSize(), with a tiled background in the margins and a skip button on
 * top. The caller passes the asset path in the intent extra. onCreate builds the layout and
 * registers the surface callback, and surfaceCreated calls prepareMovie, which loads the asset,
 * prepares the player and attaches its listeners. The outcome is left in the static PLAYER_STATUS.
 * The surface, holder, player and ON_PAUSED are static and shared across instances, as are
 * AppActivity._videoPlayerActivity and IS_PLAYING_VIDEO. onPause stops the player and clears
 * mediaPlayerPrepared so that onResume registers the callback again; onDestroy releases the player
 * and the wake lock.
 */
package jp.co.obraria.appli.android.als;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.IOException;

/**
 * Video Activity
 *
 */
public class VideoPlayerActivity extends Activity implements
        SurfaceHolder.Callback {
    /**
     * The skip image view sits inside its own frame layout, which is added over the content view;
     * it starts GONE and showSkipButton in onResume makes it visible.
     */
    private ImageView _skipButtonView;
    private FrameLayout _skipButtonLayout;
    private FrameLayout _downloadingLabelLayout;
    private RelativeLayout baseRelLayout;
    /**
     * These are static, so every instance shares one surface, holder and player until onDestroy
     * nulls the surface view and the player.
     */
    public static SurfaceView mSurfaceView;
    public static SurfaceHolder mHolder;
    public static MediaPlayer mMediaPlayer;
    public Activity mActivity;
    /**
     * In the shown code this is used only as the scale factor for the skip button's size.
     */
    public static float VIDEO_ASPECT_RATIO = 1.775F;
    /**
     * Set true in onPause and false in onResume; the completion listener checks it, so a
     * completion while paused neither reports success nor finishes.
     */
    public static boolean ON_PAUSED = false;

    public static final String VIDEO_SKIP_BUTTON_PATH = "md/loading/loading_btn_skip.png";
    private String mVideoPath;
    /**
     * Keeps onResume from registering the surface callback twice; onCreate sets it true after its
     * own registration, and onPause and onDestroy clear it.
     */
    public boolean mediaPlayerPrepared = false;
    public static final String KEY_VIDEO_FILEPATH = "videofilepath";
    public static final String KEY_RESULT = "result";
    public static final String VALUE_FAILED_PATH_IS_NULL = "path is null";
    /**
     * Screen-bright wake lock acquired at the end of onCreate and released in onDestroy, keeping
     * the screen on for the activity's whole lifetime.
     */
    PowerManager.WakeLock mWakeLock;
    /*
     * 再生状態です "error:..."（エラー時） または "success"（再生完了・スキップ時）
     */
    public static String PLAYER_STATUS = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /*
         * GLViewと解像度を合わせるようにパディングします
         */
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        mActivity = VideoPlayerActivity.this;
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        baseRelLayout = new RelativeLayout(this);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        Point realSize = new Point();
        display.getRealSize(realSize);
        // The surface takes its size from the GL view: glViewSize.y becomes the surface width and
        // glViewSize.x its height, as the layout params below show.
        Point glViewSize = AppActivity.getInstance().getGlViewSize();
        float width = glViewSize.x;
        float height = glViewSize.y;

        // Displayが縦向きの場合は横向きに入れ替え
        if (realSize.x < realSize.y) {
            int xy_temp = realSize.x;

            realSize.x = realSize.y;
            realSize.y = xy_temp;
        }

        // The tiled background is drawn when the surface is narrower or shorter than the landscape
        // screen, so margins would show; it is added before the surface view and therefore lies
        // underneath it.
        if (height < realSize.x || width < realSize.y) {
            // 余白部分に背景を敷く
            setBackgroundFrameImage(realSize.x, realSize.y);
        }

        // Example: a 2000x1080 screen with a GL size of x=1080, y=1920 gives marginLeft
        // (2000-1920)/2 = 40 and marginTop (1080-1080)/2 = 0.
        final float FULL_WIDTH = realSize.x;

        // 中央に配置するため余白を2で割る
        float marginLeft = (FULL_WIDTH - height) / 2;
        float marginTop = (realSize.y - width) / 2;
        mSurfaceView = new SurfaceView(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                (int) height, (int) width);

        // Both paddings stay 0, so the margins alone position the surface.
        int paddingLeft = 0;
        int paddingTop = 0;

        layoutParams.setMargins(paddingLeft + (int) marginLeft,
                paddingTop + (int) marginTop, 0, 0);
        baseRelLayout.addView(mSurfaceView, layoutParams);

        this.setContentView(baseRelLayout);

        // An empty path sets a cancelled "path is null" result. finish() only schedules the close,
        // so the rest of onCreate still runs. A missing extra (null) passes this check.
        this.mVideoPath = this.getIntent().getStringExtra(KEY_VIDEO_FILEPATH);

        if (mVideoPath != null) {
            if (mVideoPath.equals("")) {
                setResult(
                        RESULT_CANCELED,
                        KEY_RESULT,
                        VALUE_FAILED_PATH_IS_NULL
                        );
                finish();
            }
        }

        // This only registers the surface callback; the video itself is loaded later, when
        // surfaceCreated calls prepareMovie.
        prepareMediaPlayer();

        {
            int titlePaddingTop = 50;
            int paddingRight = 50;
            Bitmap skipBmp = null;
            // Example: 118*1.775 = 209.45 and 66*1.775 = 117.15, which are truncated below to a
            // 209x117 pixel button.
            float skipWidth = 118 * VIDEO_ASPECT_RATIO;
            float skipHeight = 66 * VIDEO_ASPECT_RATIO;

            _skipButtonLayout = new FrameLayout(this);
            _skipButtonView = new ImageView(this);
            // skip
            try {
                // If the asset cannot be decoded, the catch only logs it, and the view is still
                // added with no image and no click listener.
                skipBmp = UtilityAndroid.decodeAsset(this, VIDEO_SKIP_BUTTON_PATH);
                _skipButtonView.setImageBitmap(skipBmp);
                _skipButtonView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // スキップを押した時の確認ダイアログ
                        AlertDialog.Builder alert = new AlertDialog.Builder(
                                VideoPlayerActivity.this);
                        String msg = "Do you want to skip the video?";
                        alert.setTitle(msg);
                        // The negative button is labelled "Yes" and ends playback as a success;
                        // the positive "No" button closes the dialog and re-applies immersive
                        // mode.
                        alert.setNegativeButton("Yes",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        // スキップは成功として扱う
                                        VideoPlayerActivity.PLAYER_STATUS = "success";
                                        finish();
                                    }
                                });
                        alert.setPositiveButton("No",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        hideNavigationBar();
                                    }
                                });
                        // 確認ダイアログの表示
                        AlertDialog alertDialog = alert.show();
                        // ボタンレイアウトを中央
                        LinearLayout layout = (LinearLayout) alertDialog
                                .getButton(DialogInterface.BUTTON_POSITIVE)
                                .getParent();
                        // The positive button's parent is the dialog's button bar, so the centring
                        // and grey background apply to both buttons.
                        layout.setGravity(Gravity.CENTER_HORIZONTAL);
                        layout.setBackgroundColor(Color.GRAY);

                        hideNavigationBar();
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }

            FrameLayout.LayoutParams skipBtnLayoutParams = new FrameLayout.LayoutParams(
                    (int) skipWidth, (int) skipHeight);

            // Puts the button 50 px in from the surface's right edge and 50 px below its top. With
            // height 1920, marginLeft 40 and marginTop 0, that is left 1920-209-50+40 = 1701 and
            // top 50.
            skipBtnLayoutParams
                    .setMargins((int) height - (int) skipWidth
                            - paddingRight + (int) marginLeft,
                            (int) marginTop + titlePaddingTop,
                            0, 0);
            skipBtnLayoutParams.gravity = Gravity.NO_GRAVITY;

            this.addContentView(_skipButtonLayout, skipBtnLayoutParams);
            _skipButtonView.setVisibility(View.GONE);
            _skipButtonLayout.addView(_skipButtonView);
            // Marks the callback as registered, so the first onResume does not call
            // prepareMediaPlayer again.
            this.mediaPlayerPrepared = true;
        }
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getLocalClassName());
        mWakeLock.acquire();
    }

    /**
     * Fills the base layout with a tiled copy of the common background asset; if decoding fails,
     * it logs the error and adds nothing.
     */
    private void setBackgroundFrameImage(final int realWidth,
            final int realHeight) {
        Bitmap frameBitmap_back = null;
        try {
            frameBitmap_back = UtilityAndroid.decodeAsset(this, "md/common/common_bg.png");
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        if (frameBitmap_back != null) {
            // A low density makes the drawable scale the bitmap up to the screen density; with
            // filtering and dithering off, the enlarged tiles keep hard pixel edges.
            frameBitmap_back.setDensity(DisplayMetrics.DENSITY_LOW);
            BitmapDrawable infoDrawable_back = new BitmapDrawable(this
                    .getResources(), frameBitmap_back);
            infoDrawable_back.setFilterBitmap(false);
            infoDrawable_back.setDither(false);
            infoDrawable_back.setTileModeXY(Shader.TileMode.REPEAT,
                    Shader.TileMode.REPEAT);
            RelativeLayout backrg = new RelativeLayout(this);
            backrg.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.FILL_PARENT,
                    RelativeLayout.LayoutParams.FILL_PARENT));
            backrg.setGravity(Gravity.CENTER);
            backrg.setBackground(infoDrawable_back);
            baseRelLayout.addView(backrg);
        }
    }

    @SuppressWarnings("deprecation")
    public void prepareMediaPlayer() {
        // SURFACE_TYPE_PUSH_BUFFERS is deprecated and ignored on newer platforms. addCallback
        // makes this activity receive surfaceCreated, which loads the movie.
        mHolder = mSurfaceView.getHolder();
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mHolder.addCallback(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Publishes this instance in AppActivity's static slot; onDestroy clears it again.
        AppActivity._videoPlayerActivity = this;
    }

    @Override
    public void onResume() {
        Log.d("VideoActivity", "onResume called!!");
        // Cleared first, so completion callbacks from this point on may report success.
        ON_PAUSED = false;

        super.onResume();

        // After onPause has cleared the flag, the callback is registered again so that a recreated
        // surface reloads the movie.
        if (!mediaPlayerPrepared) {
            prepareMediaPlayer();
            mediaPlayerPrepared = true;
        }
        showSkipButton();
        this.hideNavigationBar();
    }

    @Override
    public void onPause() {
        Log.d("VideoActivity", "onPause called!!");

        // While AppActivity flags a video as playing, leaving the activity ends it instead of
        // pausing it.
        if (AppActivity.IS_PLAYING_VIDEO) {
            finish();
        }
        ON_PAUSED = true;
        
        super.onPause();

        if (mMediaPlayer != null) {
            // The player is only stopped here; prepareMovie releases it when a new surface
            // arrives, or onDestroy does.
            mMediaPlayer.stop();
        }
        mediaPlayerPrepared = false;
    }

    @Override
    public void onDestroy() {
        if (mSurfaceView != null) {
            mSurfaceView = null;
        }

        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        AppActivity._videoPlayerActivity = null;
        mediaPlayerPrepared = false;
        System.gc();
        // Balances the acquire at the end of onCreate.
        mWakeLock.release();
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Consumes the back key, so back never closes the player.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Finishを呼ぶ際にデータをセットします
     * 
     * @param resultCode
     * @param key
     * @param value
     */
    private void setResult(int resultCode, String key, String value) {
        // Wraps the single key/value extra in a result intent for the caller.
        Intent intent = new Intent();
        intent.putExtra(key, value);
        setResult(resultCode, intent);
    }

    /**
     * 映像の準備を行ないます
     */
    public void prepareMovie() {
        // A surface created again after a pause replaces the stopped player; release that one.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        mMediaPlayer = new MediaPlayer();

        try {
            // openFd works only for assets stored uncompressed in the package; any failure in this
            // block lands in the catch below.
            AssetFileDescriptor afd = this.getAssets().openFd(mVideoPath);
            mMediaPlayer.setDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength());
            // The descriptor can be closed once setDataSource returns, because the player keeps
            // its own reference to it.
            afd.close();

            mMediaPlayer.setDisplay(mHolder);
            // prepare() is synchronous, and the listeners below are attached only after it
            // returns.
            mMediaPlayer.prepare();

                mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        AppActivity.IS_PLAYING_VIDEO = true;
                        if (mMediaPlayer != null) {
                            mMediaPlayer.start();
                        } else {
                            VideoPlayerActivity.PLAYER_STATUS = "error:mMediaPlayer is Null";
                            finish();
                        }
                    }
                });
                mMediaPlayer
                        .setOnErrorListener(new MediaPlayer.OnErrorListener() {
                            @Override
                            public boolean onError(MediaPlayer mp, int what,
                                    int extra) {
                                // Errors are reported only while AppActivity.IS_PLAYING_VIDEO is
                                // false; e.g. what=1, extra=-1004 yields
                                // "error:what:1extra:-1004". Returning false lets the player go on
                                // to call the completion listener.
                                if(!AppActivity.IS_PLAYING_VIDEO) {
                                    VideoPlayerActivity.PLAYER_STATUS = "error:what:"
                                            + String.valueOf(what) + "extra:"
                                            + String.valueOf(extra);
                                    finish();
                                }
                                return false;
                            }
                        });
                mMediaPlayer
                        .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                if (!VideoPlayerActivity.ON_PAUSED) {
                                    VideoPlayerActivity.PLAYER_STATUS = "success";
                                    finish();
                                }
                            }
                        });
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception here, such as a missing asset, is reported as "error:" plus its
            // message, and the activity closes.
            VideoPlayerActivity.PLAYER_STATUS = "error:" + e.getMessage();
            finish();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Keeps the holder the player draws onto; each new surface creates a fresh player.
        mHolder = holder;
        prepareMovie();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {

    }

    /**
     * Nothing is detached here; the player is stopped in onPause and released in onDestroy.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    public void showSkipButton() {
        this._skipButtonView.setVisibility(View.VISIBLE);
    }

    public void hideSkipButton() {
        this._skipButtonView.setVisibility(View.GONE);
    }

    private void hideNavigationBar() {
        // Sticky immersive mode hides the navigation bar; a swipe shows it briefly, and it then
        // hides again on its own.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
