/*
 * Checks the request JSON that JsonUtils builds: a header plus a requests array that holds a
 * single action.
 */
package jp.co.obraria.appli.android.als;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilsTest {

    /**
     * Asserts the common header (request_encrypt_type 0, an empty time_stamp, a fixed uuid string
     * and a 16-character alphanumeric iv), then checks the one request's action and returns it.
     */
    private static JSONObject request(JSONObject json, String action) throws Exception {
        JSONObject header = json.getJSONObject("header");
        assertEquals(0, header.getInt("request_encrypt_type"));
        assertEquals("", header.getString("time_stamp"));
        assertEquals("xxxxxxxxxxx", header.getString("uuid"));
        assertTrue(header.getString("iv").matches("[a-zA-Z0-9]{16}"));
        assertEquals(1, json.getJSONArray("requests").length());
        JSONObject request = json.getJSONArray("requests").getJSONObject(0);
        assertEquals(action, request.getString("action"));
        return request;
    }

    @Test
    public void minigameAndLocalPushRequestsHaveTheDocumentedShape() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JSONObject stage = request(JsonUtils.createMatchThreeMinigameJson(context, "1-3"), "getLoadingMinigameStage");
        assertEquals("1-3", stage.getJSONObject("data").getString("clear_stage_id"));
        // The local push request carries no data object at all.
        assertFalse(request(JsonUtils.createLocalPushJson(context), "pushNotification").has("data"));
    }

    /**
     * A login method of 2 is out of range and surfaces as ArrayIndexOutOfBoundsException instead
     * of a request.
     */
    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void unknownLoginMethodThrows() {
        JsonUtils.createCodeValidateJson(RuntimeEnvironment.getApplication(), 2, "id", "uuid", "", "", "token");
    }
}
