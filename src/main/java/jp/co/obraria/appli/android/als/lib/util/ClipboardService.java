/*
 * Puts the given text on the system clipboard as a plain-text clip with a fixed label, replacing
 * the current primary clip.
 */
package jp.co.obraria.appli.android.als.lib.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardService {

    public static void copy(String text, Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        String label = "Copied Text";
        ClipData clip = ClipData.newPlainText(label, text);
        clipboard.setPrimaryClip(clip);
    }

}
