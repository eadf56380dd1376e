package com.syrania.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.syrania.backend.SyraniaBackend;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** Test host: one backend stand-in for the run, the device's Google account, and waiting on the app. */
final class Host {
    static final SyraniaBackend backend = startBackend();

    private static SyraniaBackend startBackend() {
        SyraniaBackend server = new SyraniaBackend(0);
        server.start();
        System.setProperty("syrania.api.base", server.baseUrl());
        return server;
    }

    /** A fresh process: Firebase apps from earlier tests are dropped, the account is on the device. */
    static ActivityController<MainActivity> launch(String googleAccount) {
        FirebaseApp.clearInstancesForTest();
        if (googleAccount != null) {
            Shadows.shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(googleAccount, "com.google"));
        }
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(15); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    static View screen(MainActivity activity) {
        return ((FrameLayout) activity.findViewById(R.id.root)).getChildAt(0);
    }

    static <T extends View> T waitForScreen(MainActivity activity, Class<T> type) {
        waitFor(type.getSimpleName(), () -> type.isInstance(screen(activity)));
        return type.cast(screen(activity));
    }

    /** The first view under root whose text contains the given words. */
    static TextView findText(View root, String words) {
        if (root instanceof TextView && String.valueOf(((TextView) root).getText()).contains(words)) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), words);
                if (found != null) return found;
            }
        }
        return null;
    }

    static TextView findText(Dialog dialog, String words) {
        return findText(dialog.getWindow().getDecorView(), words);
    }
}
