/*
 * Checks that GencyAID returns a UUID in canonical form and the same value every time within one
 * install.
 */
package jp.co.obraria.appli.android.als.aid;

import static org.junit.Assert.assertEquals;

import java.util.UUID;

import jp.co.obraria.appli.android.als.AppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GencyAIDTest {

    @Test
    public void oneIdPerInstall() throws Exception {
        // The activity is built only so AppActivity.getContext() has a context to return.
        Robolectric.buildActivity(AppActivity.class).setup();
        String id = GencyAID.getGencyAID(AppActivity.getContext());
        // Parsing and printing the id again gives the same text only when the id is a canonical
        // UUID string.
        assertEquals(id, UUID.fromString(id).toString());
        assertEquals(id, GencyAID.getGencyAID(AppActivity.getContext()));
    }
}
