/*
 * Runs the permission check and the call-watcher check as WorkManager jobs and exposes their
 * WorkInfo lists, by tag, as LiveData for a UI to observe. The LiveData objects are fetched once
 * in the constructor and then report every new run that checkPermissionAndCallWatcher enqueues
 * under the same tags.
 */
package com.dalvenor.huangwei.vibrate250.model;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.dalvenor.huangwei.vibrate250.workers.CheckCallWatcherWorker;
import com.dalvenor.huangwei.vibrate250.workers.CheckPermissionWorker;

import java.util.List;

public class DiagViewModel extends AndroidViewModel {

    private static final String CHECK_PERMISSION_TAG = "check_permission";
    private static final String CHECK_CALLWATCHER_TAG = "check_callwatcher";

    private WorkManager mWorkManager;
    private LiveData<List<WorkInfo>> mCheckPermissionWorkInfo;
    private LiveData<List<WorkInfo>> mCheckCallWatcherWorkInfo;

    public DiagViewModel(Application application) {
        super(application);

        mWorkManager = WorkManager.getInstance();

        mCheckPermissionWorkInfo = mWorkManager.getWorkInfosByTagLiveData(CHECK_PERMISSION_TAG);
        mCheckCallWatcherWorkInfo = mWorkManager.getWorkInfosByTagLiveData(CHECK_CALLWATCHER_TAG);
    }

    public LiveData<List<WorkInfo>> getCheckPermissionWorkInfo() {
        return mCheckPermissionWorkInfo;
    }

    public LiveData<List<WorkInfo>> getCheckCallWatcherWorkInfo() {
        return mCheckCallWatcherWorkInfo;
    }

    public void checkPermissionAndCallWatcher() {
        // Pruning finished work first keeps the results of earlier runs out of the tag-based
        // WorkInfo lists.
        mWorkManager.pruneWork();

        OneTimeWorkRequest checkWorker =
                new OneTimeWorkRequest.Builder(CheckPermissionWorker.class)
                        .addTag(CHECK_PERMISSION_TAG)
                        .build();
        // The two requests are enqueued separately, not chained, so they may run in either order
        // or at the same time.
        mWorkManager.enqueue(checkWorker);

        checkWorker =
                new OneTimeWorkRequest.Builder(CheckCallWatcherWorker.class)
                        .addTag(CHECK_CALLWATCHER_TAG)
                        .build();
        mWorkManager.enqueue(checkWorker);
    }

    public boolean isCallWatcherInstalled() {
        boolean ret;
        try {
            // Runs the check directly on the caller's thread rather than through WorkManager, and
            // reports any exception as false.
            ret = CheckCallWatcherWorker.isCallWathcerInstalled(getApplication());
        } catch (Exception e)       {
            ret = false;
            e.printStackTrace();
        }
        return ret;
    }
}
