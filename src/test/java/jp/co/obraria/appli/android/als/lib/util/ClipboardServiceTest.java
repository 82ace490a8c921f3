/*
 * Checks that ClipboardService.copy puts its text on the system clipboard as the first item of the
 * primary clip.
 */
package jp.co.obraria.appli.android.als.lib.util;

import static org.junit.Assert.assertEquals;

import android.content.ClipboardManager;
import android.content.Context;

import jp.co.obraria.appli.android.als.AppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClipboardServiceTest {

    @Test
    public void copyPutsTheTextOnTheClipboard() {
        // Built through the real activity, so the copy runs with the app's own context.
        Context context = Robolectric.buildActivity(AppActivity.class).setup().get();
        ClipboardService.copy("invite-code 42", context);
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("invite-code 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
