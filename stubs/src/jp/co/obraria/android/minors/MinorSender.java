/*
 * Stand-in for the maker's age-gate library: sends the age data to the age-data server.
 */
package jp.co.obraria.android.minors;

import android.content.Context;

import java.util.Calendar;

import jp.co.obraria.android.utils.AsyncHttpTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MinorSender {

    /**
     * Posts {"uuid", "birthYear", "birthMonth", "minor"} as JSON to the string resource
     * "minors_url"; the listener gets the answer, or null on failure.
     */
    public static void sendToCYLauncherServer(Context context, MinorsDialogManager manager, String uuid,
                                              AsyncHttpTask.OnResponseReceive listener) {
        int id = context.getResources().getIdentifier("minors_url", "string", context.getPackageName());
        String url = id == 0 ? null : context.getString(id);
        JSONObject json = new JSONObject();
        try {
            json.put("uuid", uuid);
            json.put("birthYear", manager.getBirthYear());
            json.put("birthMonth", manager.getBirthMonth());
            json.put("minor", manager.isMinor(context, Calendar.getInstance()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        new AsyncHttpTask(listener).post(url, json.toString());
    }
}
