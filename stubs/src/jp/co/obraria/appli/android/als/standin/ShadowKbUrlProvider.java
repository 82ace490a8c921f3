/*
 * Stand-in for the game's native library: the native of KbUrlProvider. A voice's URL is the
 * URL base that a run sets in NativeSide.values under "VoiceUrlBase", followed by the voice
 * code; with no base set there is no URL.
 */
package jp.co.obraria.appli.android.als.standin;

import jp.co.obraria.appli.android.als.voice.KbUrlProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(KbUrlProvider.class)
public class ShadowKbUrlProvider {
    @Implementation
    protected static String getUrlByVoiceCodeNative(String voiceCode) {
        NativeSide.record("getUrlByVoiceCodeNative", voiceCode);
        Object base = NativeSide.values.get("VoiceUrlBase");
        return base == null ? null : base + voiceCode;
    }
}
