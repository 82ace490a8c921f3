package jp.co.obraria.appli.android.als.voice;

import java.util.HashMap;
import java.util.Map;

import jp.co.obraria.appli.android.lsnevoiceplayer.IUrlProvider;
import jp.co.obraria.appli.android.lsnevoiceplayer.UrlProviderResult;

/**
 * Asks native code, which holds the voice URLs, for the URL of each voice code. A null or empty
 * answer counts as a failed query.
 */
public class KbUrlProvider implements IUrlProvider {

    @Override
    public String getUrlByVoiceCode(String voiceCode, UrlProviderResult result) {
        String url = getUrlByVoiceCodeNative(voiceCode);
        result.isSuccess = url != null && !url.isEmpty();
        return url;
    }

    @Override
    public Map<String, String> getUrlsByVoiceCodes(String[] voiceCodes, UrlProviderResult result) {
        Map<String, String> urls = new HashMap<String, String>();
        result.isSuccess = true;
        for (String voiceCode : voiceCodes) {
            String url = getUrlByVoiceCode(voiceCode, result);
            if (!result.isSuccess) {
                break;
            }
            urls.put(voiceCode, url);
        }
        return urls;
    }

    private static native String getUrlByVoiceCodeNative(String voiceCode);
}
