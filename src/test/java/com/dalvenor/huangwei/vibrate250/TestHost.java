package com.dalvenor.huangwei.vibrate250;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerInitializer;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/**
 * Plays the parts of the Android host that Robolectric leaves out: it creates the manifest's
 * WorkManager provider for each new application, and runs the main looper while waiting.
 */
public final class TestHost {

    private TestHost() {
    }

    /** WorkManager keeps its instance in static fields, which outlive one application. */
    public static void startWorkManager() {
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        Robolectric.setupContentProvider(WorkManagerInitializer.class);
    }

    public static void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until both diagnostic rows of the main screen show their result. */
    public static void waitForDiagnostics(Activity activity) {
        waitUntil(() -> activity.findViewById(R.id.check_permission_state).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.check_callwatcher_state).getVisibility() == View.VISIBLE);
    }
}
