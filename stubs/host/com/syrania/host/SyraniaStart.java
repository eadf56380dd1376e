// Starts the app the way this host allows: the backend stand-in on 127.0.0.1, the app pointed at it,
// a Google account on the device, MainActivity launched in Robolectric, and a PNG of what the
// window shows (native graphics) with the screen's name on top. Run: see README.md.
package com.syrania.host;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.syrania.app.MainActivity;
import com.syrania.app.R;
import com.syrania.backend.SyraniaBackend;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w390dp-h844dp-xhdpi")
public class SyraniaStart {
    @Test
    public void start() throws Exception {
        SyraniaBackend backend = new SyraniaBackend(0);
        backend.start();
        System.setProperty("syrania.api.base", backend.baseUrl());
        Shadows.shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account(System.getProperty("syrania.account", "parent@example.com"), "com.google"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup root = activity.findViewById(R.id.root);
        String first = root.getChildAt(0).getClass().getSimpleName();
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && first.equals(root.getChildAt(0).getClass().getSimpleName())) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        View screen = root.getChildAt(0);
        String name = screen.getClass().getSimpleName();
        View window = activity.getWindow().getDecorView();
        int band = 60;
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight() + band, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(32);
        canvas.drawText(name, 16, 42, paint);
        canvas.translate(0, band);
        window.draw(canvas);
        File out = new File(System.getProperty("syrania.screenshot", "target/syrania-start.png")).getAbsoluteFile();
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screen: " + name);
        System.out.println("Screenshot: " + out);
        backend.stop();
    }
}
