package com.syrania.app;

import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import android.os.Looper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsWithAccountLoading() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FrameLayout root = activity.findViewById(R.id.root);
        System.out.println("FIRST: " + root.getChildAt(0));
        for (int i = 0; i < 100 && root.getChildAt(0) instanceof AccountLoadingView; i++) { Thread.sleep(100); Shadows.shadowOf(Looper.getMainLooper()).idle(); }
        System.out.println("NOW: " + root.getChildAt(0));
    }
}
