/*
 * Stand-in for the game's native library: the natives of WebViewController. Each call is
 * recorded in NativeSide; getters return what the matching setter stored.
 */
package jp.co.obraria.appli.android.als.standin;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicLong;

import jp.co.obraria.appli.android.als.WebViewController;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebViewController.class)
public class ShadowWebViewController {
    private static final AtomicLong lastVoiceId = new AtomicLong();
    private static final String KEY_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    private static void set(String name, Object value, Object... args) {
        NativeSide.record(name, args);
        NativeSide.values.put(name.substring(3), value);
    }

    private static Object get(String name, Object... args) {
        NativeSide.record(name, args);
        return NativeSide.values.get(name.substring(3));
    }

    private static PackageInfo packageInfo() {
        Context context = RuntimeEnvironment.getApplication();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected static String getAppVer() {
        NativeSide.record("getAppVer");
        return packageInfo().versionName;
    }

    @Implementation
    protected static String getBuildNum() {
        NativeSide.record("getBuildNum");
        return String.valueOf(packageInfo().versionCode);
    }

    @Implementation
    protected static String createKey(int length) {
        NativeSide.record("createKey", length);
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(KEY_CHARS.charAt(random.nextInt(KEY_CHARS.length())));
        }
        return sb.toString();
    }

    /** There is no key here: the id goes through unchanged. */
    @Implementation
    protected static String encodeId(String id, String key) {
        NativeSide.record("encodeId", id, key);
        return id;
    }

    @Implementation
    protected static String decodeId(String id, String key) {
        NativeSide.record("decodeId", id, key);
        return id;
    }

    @Implementation
    protected static long prepareVoiceByVoiceCodeAndURL(String keyByVoiceCode, String keyByURL) {
        NativeSide.record("prepareVoiceByVoiceCodeAndURL", keyByVoiceCode, keyByURL);
        return lastVoiceId.incrementAndGet();
    }

    /** The game's own web host, as a run sets it in NativeSide.values under "WebAmebaUrl". */
    @Implementation
    protected static String getWebAmebaUrl() {
        return (String) get("getWebAmebaUrl");
    }

    @Implementation
    protected static String getBgmEnabled() {
        return (String) get("getBgmEnabled");
    }

    @Implementation
    protected static void setBgmEnabled(String enabled) {
        set("setBgmEnabled", enabled, enabled);
    }

    @Implementation
    protected static String getSeEnabled() {
        return (String) get("getSeEnabled");
    }

    @Implementation
    protected static void setSeEnabled(String enabled) {
        set("setSeEnabled", enabled, enabled);
    }

    @Implementation
    protected static String getVoiceSetting() {
        return (String) get("getVoiceSetting");
    }

    @Implementation
    protected static void setVoiceSetting(String index) {
        set("setVoiceSetting", index, index);
    }

    @Implementation
    protected static String getVibrationSetting() {
        return (String) get("getVibrationSetting");
    }

    @Implementation
    protected static void setVibrationSetting(String index) {
        set("setVibrationSetting", index, index);
    }

    @Implementation
    protected static String getLocalNotificationSetting(String name) {
        NativeSide.record("getLocalNotificationSetting", name);
        return (String) NativeSide.values.get("LocalNotificationSetting:" + name);
    }

    @Implementation
    protected static void setLocalNotificationSetting(String name, String index) {
        NativeSide.record("setLocalNotificationSetting", name, index);
        NativeSide.values.put("LocalNotificationSetting:" + name, index);
    }

    @Implementation
    protected static int getVoiceVolume() {
        Object volume = get("getVoiceVolume");
        return volume == null ? 0 : (Integer) volume;
    }

    @Implementation
    protected static void setVoiceVolume(int volume) {
        set("setVoiceVolume", volume, volume);
    }

    @Implementation
    protected static void shouldStartLoadURL(String url) {
        NativeSide.record("shouldStartLoadURL", url);
    }

    @Implementation
    protected static void didChangeNickNameToWeb() {
        NativeSide.record("didChangeNickNameToWeb");
    }

    @Implementation
    protected static void didFinishLoad() {
        NativeSide.record("didFinishLoad");
    }

    @Implementation
    protected static void didFailLoadWithError(long code, String description, String failingUrl) {
        NativeSide.record("didFailLoadWithError", code, description, failingUrl);
    }

    @Implementation
    protected static void buyPointWithUrl(int c, String pid, String url) {
        NativeSide.record("buyPointWithUrl", c, pid, url);
    }

    @Implementation
    protected static void showMinorsInputDialog() {
        NativeSide.record("showMinorsInputDialog");
    }

    @Implementation
    protected static void playOpeningMovie() {
        NativeSide.record("playOpeningMovie");
    }

    /** The saved story data as a run sets it in NativeSide.values under "StorySaveData". */
    @Implementation
    protected static String isExistStorySaveDataToWeb() {
        NativeSide.record("isExistStorySaveDataToWeb");
        return (String) NativeSide.values.get("StorySaveData");
    }

    @Implementation
    protected static void deleteSavedStoryData() {
        NativeSide.record("deleteSavedStoryData");
        NativeSide.values.remove("StorySaveData");
    }

    @Implementation
    protected static void removeChapterData(int chapterId) {
        NativeSide.record("removeChapterData", chapterId);
    }

    @Implementation
    protected static void showInstructionOfGlobalMenu() {
        NativeSide.record("showInstructionOfGlobalMenu");
    }

    @Implementation
    protected static void hideInstructionOfGlobalMenu() {
        NativeSide.record("hideInstructionOfGlobalMenu");
    }

    @Implementation
    protected static void showInstructionOfDurningEventIcon() {
        NativeSide.record("showInstructionOfDurningEventIcon");
    }

    @Implementation
    protected static void hideInstructionOfDurningEventIcon() {
        NativeSide.record("hideInstructionOfDurningEventIcon");
    }

    @Implementation
    protected static void setAdvertisementEvent(int eventId) {
        NativeSide.record("setAdvertisementEvent", eventId);
    }

    @Implementation
    protected static void timeoutWebTimer(String timerId) {
        NativeSide.record("timeoutWebTimer", timerId);
    }

    @Implementation
    protected static void changeInstructionOfAllButtonsEnable(boolean isEnable) {
        NativeSide.record("changeInstructionOfAllButtonsEnable", isEnable);
    }

    @Implementation
    protected static void changeInstructionOfSpecifiedButtonsEnable(int buttonsIndex) {
        NativeSide.record("changeInstructionOfSpecifiedButtonsEnable", buttonsIndex);
    }

    @Implementation
    protected static void playEffect(int id) {
        NativeSide.record("playEffect", id);
    }

    @Implementation
    protected static void stopAllEffect() {
        NativeSide.record("stopAllEffect");
    }

    @Implementation
    protected static void changeBgmVolume(int volume) {
        NativeSide.record("changeBgmVolume", volume);
    }

    @Implementation
    protected static void playBgm(int id) {
        NativeSide.record("playBgm", id);
    }

    @Implementation
    protected static void stopAllBgm() {
        NativeSide.record("stopAllBgm");
    }

    @Implementation
    protected static void changeSeVolume(int volume) {
        NativeSide.record("changeSeVolume", volume);
    }

    @Implementation
    protected static void changeVoiceVolume(int volume) {
        NativeSide.record("changeVoiceVolume", volume);
    }

    @Implementation
    protected static void playVoice(long voiceId) {
        NativeSide.record("playVoice", voiceId);
    }

    @Implementation
    protected static void stopVoice(long voiceId) {
        NativeSide.record("stopVoice", voiceId);
    }

    @Implementation
    protected static void stopAllVoice() {
        NativeSide.record("stopAllVoice");
    }

    @Implementation
    protected static void releaseVoice(long voiceId) {
        NativeSide.record("releaseVoice", voiceId);
    }

    @Implementation
    protected static void clearVoiceCache() {
        NativeSide.record("clearVoiceCache");
    }

    @Implementation
    protected static void initVoiceDelegate() {
        NativeSide.record("initVoiceDelegate");
    }

    @Implementation
    protected static void openInBrowser(String url) {
        NativeSide.record("openInBrowser", url);
    }

    @Implementation
    protected static void recoveryIap() {
        NativeSide.record("recoveryIap");
    }

    @Implementation
    protected static void fadeOutAllBgm() {
        NativeSide.record("fadeOutAllBgm");
    }
}
