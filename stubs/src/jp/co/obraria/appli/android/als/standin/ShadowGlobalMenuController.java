/*
 * Stand-in for the game's native library: the natives of GlobalMenuController, recorded in
 * NativeSide.
 */
package jp.co.obraria.appli.android.als.standin;

import jp.co.obraria.appli.android.als.GlobalMenuController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GlobalMenuController.class)
public class ShadowGlobalMenuController {
    @Implementation
    protected static void transitionScene(int tag) {
        NativeSide.record("transitionScene", tag);
    }

    @Implementation
    protected static void reloadWebView() {
        NativeSide.record("reloadWebView");
    }
}
