package jp.co.obraria.appli.android.als;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.android.vending.billing.StoreBillingService;

import jp.co.obraria.appli.android.als.standin.LoopbackServer;
import jp.co.obraria.appli.android.als.standin.NativeSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the program under Robolectric, its host here, and prints what the screen holds:
 * mvn -q test -Dtest=StartApp
 * It does the host's part (the store's billing service, the game's server) and, as the native
 * side does, opens the web view on a page and shows the menu bar.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The port has to match both the page URL and the WebAmebaUrl value below, so all three
        // change together.
        LoopbackServer server = new LoopbackServer(18080);
        try {
            // Robolectric hands this service to whatever binds an intent with this action and
            // package, so billing setup binds without a real store being present.
            Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(billing,
                    new ComponentName("com.android.vending", "StoreBillingService"), new StoreBillingService());
            // This is set before the activity is built, so the game host is already known when its
            // code first reads it.
            NativeSide.values.put("WebAmebaUrl", "127.0.0.1:18080");

            // setup() runs the activity through create, start and resume, so its GL view size and
            // margins are known by the next lines.
            AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
            GooglePlay.initIab(activity, "");
            Point gl = activity.getGlViewSize();
            Point screen = new Point();
            activity.getWindowManager().getDefaultDisplay().getRealSize(screen);
            // The page gets the full GL width and nine tenths of the GL height, with integer
            // division. A height of 1917 would give 1725.
            WebViewController.openWebview("http://127.0.0.1:18080/page/index.html", gl.x, gl.y * 9 / 10,
                    activity.getGlViewHorizontalMargin(), 0, screen.x, screen.y, false, true, activity, true, 1L);
            GlobalMenuController.showGlobalMenu(gl.x, gl.y, activity);
            // Work posted to the main thread while opening the page and menu only runs when the
            // looper is idled.
            ShadowLooper.idleMainLooper();

            System.out.println("GL view " + gl.x + "x" + gl.y + ", margins " + activity.getGlViewHorizontalMargin()
                    + " horizontal, " + activity.getGlViewVarticalMargin() + " vertical");
            WebView webView = WebViewController.getWebView();
            // The web view sits in a LinearLayout inside a FrameLayout, so two steps up reach the
            // FrameLayout that carries the size and margins.
            View webLayout = (View) webView.getParent().getParent();
            System.out.println("web view " + layout(webLayout) + ", url " + webView.getUrl());
            print(activity.getWindow().getDecorView());
            System.out.println("native side received: " + NativeSide.calls);
        } finally {
            // The server is stopped even when a step above throws, so the port is free for the
            // next run.
            server.stop();
        }
    }

    /**
     * Expects FrameLayout parameters, as the web layout has, and formats them as width x height at
     * left,top.
     */
    private static String layout(View view) {
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) view.getLayoutParams();
        return p.width + "x" + p.height + " at " + p.leftMargin + "," + p.topMargin;
    }

    /**
     * Walks the view tree depth first and prints every view that has a tag as a menu button.
     * Untagged views print nothing, but their children are still visited.
     */
    private static void print(View view) {
        if (view.getTag() != null) {
            System.out.println("menu button " + view.getTag() + " " + view.getLayoutParams().width + "x"
                    + view.getLayoutParams().height + " at x " + view.getX() + ", y " + view.getY()
                    + (view.isEnabled() ? "" : " (disabled)"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
