/*
 * Robolectric tests of the app's first screens and its packaged resources. A normal start shows
 * account loading and then the login view. A start with the backend stopped shows the offline
 * screen, and its retry button reaches login once the backend runs again. R ids resolve to the
 * bundled artwork and sound.
 */
package com.syrania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's own start under Robolectric, and its packaged resources. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsWithAccountLoadingThenTheLoginScreen() {
        Host.backend.start();
        // Clears the cached FirebaseApp instances so that this launch initializes Firebase afresh
        // rather than reusing one from an earlier test.
        com.google.firebase.FirebaseApp.clearInstancesForTest();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(Host.screen(activity) instanceof AccountLoadingView);
        Host.waitForScreen(activity, SyraniaLoginView.class);
    }

    @Test
    public void showsTheOfflineScreenWhoseRetryStartsAgain() {
        Host.backend.stop();
        try {
            MainActivity activity = Host.launch(null).get();
            Host.waitFor("the offline screen", () -> Host.find(Host.screen(activity), activity.getString(R.string.offline_title)) != null);
            Host.backend.start();
            Host.find(Host.screen(activity), activity.getString(R.string.retry)).performClick();
            Host.waitForScreen(activity, SyraniaLoginView.class);
        } finally {
            // Restarts the backend even when a wait or click fails, so later tests do not find it
            // stopped.
            Host.backend.start();
        }
    }

    @Test
    public void drawablesAndSoundsResolveThroughRToThePackagedResources() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        BitmapDrawable login = (BitmapDrawable) resources.getDrawable(R.drawable.syrania_login_approved, null);
        assertEquals(SyraniaLoginView.ARTWORK_WIDTH, login.getBitmap().getWidth());
        assertEquals("buzzer_sound", resources.getResourceEntryName(R.raw.buzzer_sound));
        assertTrue(resources.openRawResource(R.raw.buzzer_sound).read() == 'R');
    }
}
