/*
 * Builds request bodies for the game's JSON API and posts them. Each builder produces the same
 * envelope, {"requests": [request], "header": header}, where the one request holds an action and,
 * except for local push, a data object. The header carries request_encrypt_type 0, an empty
 * time_stamp, a uuid and a 16-character random iv. Builders return null on a JSONException.
 * postJson sends any such object as an application/json body through an asynchronous HTTP client
 * and reports back only through the caller's handler.
 */
package jp.co.obraria.appli.android.als;

import android.content.Context;

import com.gency.commons.http.GencyAsyncHttpClient;
import com.gency.commons.http.GencyAsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.util.Random;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * 認証API用jsonを作る
     * @param loginMethodSource アカウントタイプ
     * @param accountId アカウントタイプごとのアカウントID
     * @param uuid UUID
     * @param otherEmail メールアドレス
     * @param idToken IDトークン
     * @return 作成したjson
     */
    public static JSONObject createCodeValidateJson(Context context, int loginMethodSource, String accountId, String uuid, String otherEmailv, String otherEmail, String idToken){
        JSONObject jsonParam = null;
        JSONObject reqParam = null;

        JSONObject data = new JSONObject();
        String action = "";
        String accountIdKey = "";
        try {
            // loginMethodSource is an AccountType ordinal, 0 for GOOGLE and 1 for FB; any other
            // value throws ArrayIndexOutOfBoundsException, which the JSONException catch does not
            // handle.
            switch (AccountType.values()[loginMethodSource]){
                case FB:
                    accountIdKey = "fbid";
                    action = "isweetyFBLogin";
                    break;

                case GOOGLE:
                    accountIdKey = "googleid";
                    action = "isweetyGoogleLogin";
                    break;
            }
            // The id key follows the account type, e.g. GOOGLE gives data {"googleid": accountId,
            // "uuid", "email", "idToken"} with the Google login action.
            data.put(accountIdKey, accountId);
            data.put("uuid", uuid);
            data.put("email", otherEmail);
            data.put("idToken", idToken);
            reqParam = new JSONObject();
            reqParam.put("data", data);
            reqParam.put("action", action);
            JSONArray requests = new JSONArray();
            requests.put(reqParam);

            jsonParam = new JSONObject();
            jsonParam.put("requests", requests);
            jsonParam.put("header", createDummyJsonHeader(context));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return jsonParam;
    }

    /**
     * サードパティーログアウト
     * @param loginMethodSource アカウントタイプ
     * @param uuid UUID
     * @return 作成したjson
     */
    public static JSONObject createThirdPatryLogoutValidateJson(Context context, int loginMethodSource, String uuid){
        JSONObject jsonParam = null;
        JSONObject reqParam = null;

        JSONObject data = new JSONObject();
        String action = "";

        try {
            // Both account types share one unlink action; only sns_type differs, sent as the
            // string "1" for FB and "2" for GOOGLE.
            switch (AccountType.values()[loginMethodSource]){
                case FB:
                    action = "isweetySnsUnlink";
                    break;

                case GOOGLE:
                    action = "isweetySnsUnlink";
                    break;
            }
            String sns_type = "";
            switch (AccountType.values()[loginMethodSource]){
                case FB:
                    sns_type = "1";
                    break;

                case GOOGLE:
                    sns_type = "2";
                    break;
            }
            data.put("sns_type", sns_type);
            reqParam = new JSONObject();
            reqParam.put("data", data);
            reqParam.put("action", action);

            JSONArray requests = new JSONArray();
            requests.put(reqParam);

            jsonParam = new JSONObject();
            jsonParam.put("requests", requests);
            // Unlike the other builders, this header carries the caller's uuid instead of the
            // fixed placeholder.
            jsonParam.put("header", createDummyJsonHeaderWithUuid(context,uuid));

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return jsonParam;
    }

    /**
     * Declaration order fixes the ordinals callers pass as loginMethodSource (GOOGLE 0, FB 1), so
     * reordering changes which login each caller gets.
     */
    enum AccountType {
        GOOGLE,
        FB;
    }
    
    /**
     * マッチ3 ミニゲームのステージデータ取得リクエスト用のJSONを作成します。
     * @param clearStageId クリアしたステージID
     * @return ステージデータ取得リクエスト用JSON
     */
    public static JSONObject createMatchThreeMinigameJson(Context context, String clearStageId)
    {
        try {
            JSONObject json;
            
            JSONObject data = new JSONObject();
            // Android's JSONObject drops a key put with a null value, so a null clearStageId
            // leaves data empty.
            data.put("clear_stage_id", clearStageId);
            
            JSONObject reqParam = new JSONObject();
            {
                reqParam.put("action", "getLoadingMinigameStage");
                reqParam.put("data", data);
            }
            
            JSONArray requests = new JSONArray();
            requests.put(reqParam);
            
            json = new JSONObject();
            json.put("requests", requests);
            json.put("header", createDummyJsonHeader(context));
            
            return json;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * The request carries only an action with no data object, and unlike the other builders a
     * JSONException returns null without printing.
     */
    public static JSONObject createLocalPushJson(Context context) {
        JSONObject jsonParam;
        try {
            JSONObject reqParam = new JSONObject();
            reqParam.put("action", "pushNotification");

            JSONArray requests = new JSONArray();
            requests.put(reqParam);

            jsonParam = new JSONObject();
            jsonParam.put("requests", requests);
            jsonParam.put("header", createDummyJsonHeader(context));

        } catch (JSONException e) {
            return null;
        }

        return jsonParam;
    }
    
    /**
     * ダミーのJSONヘッダーを作成して返します。
     * @param context ヘッダー作成用のコンテキスト
     * @return ヘッダー用JSON
     */
    private static JSONObject createDummyJsonHeader(Context context) {
        JSONObject json = null;
        String ivString = "";
        try {
            json = new JSONObject();
            
            json.put("request_encrypt_type", 0); // 暗号化は無いものとする
            json.put("time_stamp", "");
            // The iv is 16 characters drawn from the 62 letters and digits with java.util.Random,
            // so each header gets a new value.
            char[] chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
            StringBuilder sb = new StringBuilder();
            Random random = new Random();
            for (int i = 0; i < 16; i++)
            {
                sb.append(chars[random.nextInt(chars.length)]);
            }
            ivString = sb.toString();
            try {
                // Every header built here carries the same fixed uuid string; only the iv varies
                // between calls.
                json.put("uuid", "xxxxxxxxxxx");
            } catch (Exception e) {

            }
            json.put("iv", ivString);
            
            return json;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * ダミーのJSONヘッダーを作成して返します。
     * @param context ヘッダー作成用のコンテキスト
     * @param uuid ヘッダーに入れるUUID
     * @return ヘッダー用JSON
     */
    private static JSONObject createDummyJsonHeaderWithUuid(Context context, String uuid) {
        // Same header as createDummyJsonHeader but with the caller's uuid; a null uuid leaves the
        // key out.
        JSONObject json;
        String ivString = "";
        try {
            json = new JSONObject();

            json.put("request_encrypt_type", 0); // 暗号化は無いものとする
            json.put("time_stamp", "");
            char[] chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
            StringBuilder sb = new StringBuilder();
            Random random = new Random();
            for (int i = 0; i < 16; i++)
            {
                sb.append(chars[random.nextInt(chars.length)]);
            }
            ivString = sb.toString();

            json.put("uuid", uuid);
            json.put("iv", ivString);

            return json;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * JSONのPostリクエスト
     * @param context コンテキスト
     * @param url URL
     * @param postData リクエストに投げるJSON
     * @param callback 成功/失敗時に呼ばれるコールバック
     */
    public static void postJson(Context context, String url, JSONObject postData, final GencyAsyncHttpResponseHandler callback)
    {
        // A new client per call; the request runs asynchronously and this method returns at once.
        GencyAsyncHttpClient client = new GencyAsyncHttpClient();
        try
        {
            // The body is postData's compact JSON text encoded as UTF-8.
            StringEntity entity = new StringEntity(postData.toString(), "application/json", "UTF-8");


            client.post(context, url, entity, "application/json", callback);
        } catch (UnsupportedEncodingException e) {
            // If the encoding is rejected, only a console line is printed, and no request is sent
            // and no callback runs.
            System.out.println("87878787");
        }
    }
}
