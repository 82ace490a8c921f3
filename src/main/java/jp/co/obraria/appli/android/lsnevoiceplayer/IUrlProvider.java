package jp.co.obraria.appli.android.lsnevoiceplayer;

import java.util.Map;

/**
 * Gives the download URL of a voice code. The result object tells whether the query succeeded.
 */
public interface IUrlProvider {
	String getUrlByVoiceCode(String voiceCode, UrlProviderResult result);

	Map<String, String> getUrlsByVoiceCodes(String[] voiceCodes, UrlProviderResult result);
}
