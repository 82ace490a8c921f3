package jp.co.obraria.appli.android.als.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import jp.co.obraria.appli.android.als.AppActivity;
import jp.co.obraria.appli.android.als.standin.NativeSide;
import jp.co.obraria.appli.android.lsnevoiceplayer.LsneVoicePlayer.VoicePlayerStatus;
import jp.co.obraria.appli.android.lsnevoiceplayer.VoiceCache;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;

@RunWith(RobolectricTestRunner.class)
public class LsneMp3VoiceWrapperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Context context;
    private File cache;

    @Before
    public void setUp() {
        NativeSide.reset();
        Robolectric.buildActivity(AppActivity.class).setup();
        context = AppActivity.getContext();
        // Starts every test from an empty voice cache, since cached files would change which paths
        // are taken.
        VoiceCache.clear(context);
        cache = new File(VoiceCache.getCacheDirPath(context));
        // Every media source looks 1000 ms long to the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A released player refuses calls, as on a device.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(InvalidStateBehavior.EMULATE));
    }

    /** An ID3v2 tag of 10 bytes, then an MPEG-1 layer III frame header (128 kbps, 44.1 kHz, mono). */
    private File mp3(String name) throws Exception {
        byte[] b = new byte[64];
        // The frame header starts at byte 20, after the 10-byte tag header and the 10 bytes the
        // tag's size field gives.
        System.arraycopy(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 10}, 0, b, 0, 10);
        System.arraycopy(new byte[] {(byte) 0xff, (byte) 0xfb, (byte) 0x90, (byte) 0xc4}, 0, b, 20, 4);
        File f = new File(tmp.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(b);
        }
        return f;
    }

    /**
     * Callbacks arrive from other threads, so this polls every 20 ms for at most 500 tries, about
     * 10 seconds, and then asserts.
     */
    private static void await(String line) throws InterruptedException {
        for (int i = 0; i < 500 && !NativeSide.calls.contains(line); i++) {
            Thread.sleep(20);
        }
        assertTrue(line + " in " + NativeSide.calls, NativeSide.calls.contains(line));
    }

    private static void awaitStatus(LsneMp3VoiceWrapper w, VoicePlayerStatus status) throws InterruptedException {
        for (int i = 0; i < 500 && w.getStatusInt() != status.ordinal(); i++) {
            Thread.sleep(20);
        }
        assertEquals(status.ordinal(), w.getStatusInt());
    }

    @Test
    public void preparesFromUrlPlaysStopsAndThenPlaysFromCache() throws Exception {
        // The 7 and 8 come back as the first two arguments of every native callback from this
        // wrapper.
        LsneMp3VoiceWrapper w = new LsneMp3VoiceWrapper("v1", "file:" + mp3("v1").getPath(), 80, 7, 8);
        assertEquals(VoicePlayerStatus.Preparing.ordinal(), w.getStatusInt());
        w.prepare();
        await("onReadyToPlayNative(7, 8, true)");
        assertEquals(VoicePlayerStatus.Prepared.ordinal(), w.getStatusInt());
        // The whole 64-byte file goes through decryption and is kept in the cache under the voice
        // code.
        assertTrue(NativeSide.calls.contains("decryptNative(64)"));
        assertTrue(new File(cache, "v1").isFile());

        w.play();
        await("willStartPlayingNative(7, 8)");
        awaitStatus(w, VoicePlayerStatus.Playing);
        w.stop();
        // Stopping during playback leaves the status as Aborted rather than Played.
        assertEquals(VoicePlayerStatus.Aborted.ordinal(), w.getStatusInt());
        w.release();

        // The URL leads nowhere, but the code is already cached, so preparation succeeds. The
        // false shows it was not downloaded.
        LsneMp3VoiceWrapper again = new LsneMp3VoiceWrapper("v1", "file:/nowhere/v1", 80, 9, 8);
        again.prepare();
        await("onReadyToPlayNative(9, 8, false)");
        // Without a delegate, playing starts without announcing itself to the native side.
        again.unsetDelegate();
        again.play();
        awaitStatus(again, VoicePlayerStatus.Playing);
        assertFalse(NativeSide.calls.contains("willStartPlayingNative(9, 8)"));

        // Played to the end, the player is released, and the owner may still release the wrapper.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(VoicePlayerStatus.Played.ordinal(), again.getStatusInt());
        again.release();
        assertEquals(VoicePlayerStatus.Played.ordinal(), again.getStatusInt());
    }

    @Test
    public void failedDownloadReportsFailureAndRetriesThroughProvider() throws Exception {
        LsneMp3VoiceWrapper w = new LsneMp3VoiceWrapper("v2", "file:/nowhere/v2", 80, 7, 8);
        w.prepare();
        await("didFailToPrepareNative(7, 8)");
        assertEquals(VoicePlayerStatus.FailedPrepare.ordinal(), w.getStatusInt());
        // A failed download asks the native side for the voice's URL by its code.
        assertTrue(NativeSide.calls.contains("getUrlByVoiceCodeNative(v2)"));

        mp3("v2");
        // The provider's base plus the code points at the file just written, so the next wrapper
        // downloads it.
        NativeSide.values.put("VoiceUrlBase", "file:" + tmp.getRoot() + "/");
        new LsneMp3VoiceWrapper("v2", "file:/nowhere/v2", 80, 9, 8).prepare();
        await("onReadyToPlayNative(9, 8, true)");
    }

    @Test
    public void batchFetchGoesThroughProviderAndClearCacheEmptiesIt() throws Exception {
        mp3("a");
        mp3("b");
        LsneMp3VoiceWrapper.fetchMultipleFiles(new String[] {"a", "b"}, 5);
        // With no base set, the batch cannot be fetched and finishes with false.
        await("onDownloadFinishedNative(5, false)");

        NativeSide.values.put("VoiceUrlBase", "file:" + tmp.getRoot() + "/");
        LsneMp3VoiceWrapper.fetchMultipleFiles(new String[] {"a", "b"}, 6);
        await("onDownloadFinishedNative(6, true)");
        assertTrue(new File(cache, "a").isFile() && new File(cache, "b").isFile());

        LsneMp3VoiceWrapper.clearCache();
        assertEquals(0, cache.list().length);
    }

    @Test
    public void pruneAt500RemovesTheOldest50() throws Exception {
        long now = System.currentTimeMillis();
        // File ci is 500 - i minutes old, so c0 is the oldest and c499 the newest.
        for (int i = 0; i < 500; i++) {
            File f = new File(cache, "c" + i);
            assertTrue(f.createNewFile());
            f.setLastModified(now - (500 - i) * 60000L);
            // At 499 files pruning removes nothing, so it only acts once 500 are present.
            if (i == 498) {
                VoiceCache.prune(context);
                assertEquals(499, cache.list().length);
            }
        }
        VoiceCache.prune(context);
        String[] left = cache.list();
        // At 500 files pruning removes the 50 oldest, c0 to c49, and keeps the other 450.
        assertEquals(450, left.length);
        assertFalse(Arrays.asList(left).contains("c49"));
        assertTrue(Arrays.asList(left).contains("c50"));
    }
}
