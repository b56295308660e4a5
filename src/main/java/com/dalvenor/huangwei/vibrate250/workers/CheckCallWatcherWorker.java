/*
 * Background WorkManager job that succeeds only when three conditions hold for the companion
 * call-watching package: it is installed, the two phone permissions check as granted against its
 * context, and an accessibility service whose settings activity is its MainActivity is enabled.
 * doWork runs the three checks in that order after a random pause and stops at the first one that
 * fails. Any exception, including the lookup failure for an absent package, leaves the flag false
 * and yields Result.failure.
 */
package com.dalvenor.huangwei.vibrate250.workers;

import android.Manifest;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.accessibility.AccessibilityManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.List;
import java.util.Random;

public class CheckCallWatcherWorker extends Worker {
    /**
     * Package name used by every check; the accessibility match below also builds its settings
     * activity name from it.
     */
    public static final String CALLWATCHER_PKG = "com.cucumbersw.outcallwatcher";
    public static final String CALLWATCHER_ACCESSBILITY_SETTING_ACTIVITYNAME = CALLWATCHER_PKG + ".MainActivity" ;
    /**
     * Checked in order by checkCallWatcherPermissions; an empty array would make that check pass.
     */
    private static String[] permissions = {
            Manifest.permission.PROCESS_OUTGOING_CALLS,
            Manifest.permission.READ_PHONE_STATE
    };

    public CheckCallWatcherWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);

    }

    @NonNull
    @Override
    public Result doWork() {
        boolean allCheck = false;

        try {
            // nextInt may be negative, so the remainder spans -749..749 and the pause is 501 to
            // 1999 ms; e.g. nextInt -1000 gives -250, so 1000 ms.
            int waitime = new Random().nextInt()%750+1250;

            Thread.sleep(waitime);

            // An absent package throws NameNotFoundException rather than returning false, so that
            // case reaches the catch and still fails.
            if( !isCallWathcerInstalled(getApplicationContext())) {
                allCheck = false;
            } else {
                Context callwatcherCtx = getApplicationContext().createPackageContext(CALLWATCHER_PKG, Context.CONTEXT_IGNORE_SECURITY);

                if( !checkCallWatcherPermissions(callwatcherCtx)) {
                    allCheck = false;
                } else {
                    if( !isCallWatcherAccessibilitySvcEnabled()) {
                        allCheck = false;
                    } else {
                        allCheck = true;
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return allCheck ? Result.success() : Result.failure();
    }

    /**
     * Returns true when the package manager finds the package; when it is not installed, the
     * exception propagates to the caller.
     */
    public static boolean isCallWathcerInstalled(Context context) throws PackageManager.NameNotFoundException {
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(CALLWATCHER_PKG, 0);

        return packageInfo != null;
    }

    /**
     *
     * @param callwatcherCtx context to get permissions that the CallWatcher have
     * @return true if we have all the same permissions as CallWatcher, otherwise false
     */
    private boolean checkCallWatcherPermissions(Context callwatcherCtx) {
        boolean rt = true;

        for( String permission : permissions) {
            if( ContextCompat.checkSelfPermission(callwatcherCtx,permission) != PackageManager.PERMISSION_GRANTED) {
                rt = false;
                break;
            }
        }

        return rt;
    }

    /**
     * Check if CallWatcher has enabled accessibility service
     * @return true if service is enabled, otherwise false
     */
    private boolean isCallWatcherAccessibilitySvcEnabled() {
        boolean rt = false;
        AccessibilityManager am = (AccessibilityManager)getApplicationContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        List<AccessibilityServiceInfo> list = am == null ? null : am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_GENERIC);

        if( list != null) {
            for (AccessibilityServiceInfo info : list) {
                if( CALLWATCHER_ACCESSBILITY_SETTING_ACTIVITYNAME.equals(info.getSettingsActivityName())) {
                    rt = true;
                    break;
                }
            }
        }
        return rt;
    }
}
