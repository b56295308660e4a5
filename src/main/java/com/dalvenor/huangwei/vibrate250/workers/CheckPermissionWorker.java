/*
 * Background WorkManager job that succeeds only if the app can read system logs. It first scans
 * the Groups line of /proc/self/status for group 1007, which the code treats as the LOG group. If
 * that line is missing or reading fails, it falls back to running logcat on the radio buffer in a
 * helper thread, and any bytes received within about two seconds count as proof of access.
 */
package com.dalvenor.huangwei.vibrate250.workers;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dalvenor.huangwei.vibrate250.CallHelperApp;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

/**
 Checks whether we have the permission to read logcat logs.
 */
public class CheckPermissionWorker extends Worker {
    public CheckPermissionWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        if (checkReadLogPermission()) {
            return Result.success();
        }
        return Result.failure();
    }

    /**
     * Check if we have the group membership to read system log
     * @return true if we have group LOG, otherwise false
     */
    private boolean checkReadLogPermission() {
        try {
            // Each line is also logged at debug level; the first line starting with Groups or
            // groups decides the result and nothing after it is read.
            FileInputStream file = new FileInputStream("/proc/self/status");
            InputStreamReader inputStreamReader = new InputStreamReader(file);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String line = null;
            while( (line = bufferedReader.readLine()) != null) {
                Log.d(CallHelperApp.TAG, line);
                if( line.startsWith("Groups") || line.startsWith("groups") ) {
                    bufferedReader.close();
                    // The group id must be bounded by a tab or space on both sides, so ids such as
                    // 10070 do not match.
                    if( line.contains("\t1007 ") || line.contains("\t1007\t") || line.contains(" 1007 ") || line.contains(" 1007\t") ) {
                        Log.i(CallHelperApp.TAG, "We have already got the permission to read logs.");
                        // Pause of 1001 to 1999 ms, since the remainder of a negative nextInt can
                        // reach -499; e.g. remainder 300 gives 1800 ms.
                        Thread.sleep(1500 + (new Random().nextInt()) % 500);
                        return true;
                    } else {
                        Log.w(CallHelperApp.TAG, "We are not in LOG group, permission denied.");
                        Thread.sleep(1500 + (new Random().nextInt()) % 500);
                        return false;
                    }
                }
            } // while
            bufferedReader.close();
            file.close();

            // Reaching here or the catch means the status file gave no answer, so control falls
            // through to the logcat trial.
            Log.w(CallHelperApp.TAG, "It is weird to miss 'Groups' in /proc/self/status");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Log.w(CallHelperApp.TAG, "Something wrong while reading 'Groups' in /proc/self/status, lets try read the logcat...");
            RadioLogTestReadingThread readingThread = new RadioLogTestReadingThread();
            readingThread.start();
            // The helper gets a fixed two-second window, and the result is judged on what it has
            // read by then.
            Thread.sleep(2000);

            if ( readingThread.isAlive()) {
                Log.w(CallHelperApp.TAG, "Logcat read trial thread is still alive, end it.");
                readingThread.interrupt();
                // Clearing the flag ends the read loop at its next check; the helper then destroys
                // the logcat process itself.
                readingThread.stopReading();
            }

            // Any positive count so far is enough, even if the helper is still running, because
            // the volatile counter is read at this moment.
            if (readingThread.canReadLog()) {
                Log.i(CallHelperApp.TAG, "Good to get radio log, permission is OK.");
                return true;
            } else {
                Log.w(CallHelperApp.TAG, "Cannot read radio log, permission denied.");
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private class RadioLogTestReadingThread extends Thread {
        /**
         * Written only by the helper thread and read by the worker; volatile makes each update
         * visible without locking.
         */
        volatile int totalBytesReaded = 0;
        private volatile boolean running = false;

        boolean canReadLog() {
            return totalBytesReaded > 0;
        }

        void stopReading() {
            running =  false;
        }

        @Override
        public void run() {
            running = true;
            Process process = null;
            try {
                ProcessBuilder builder = new ProcessBuilder();

                // -d dumps and exits, so the stream reaches end of input; stderr stays apart, so
                // an error message is not counted as log read.
                process = builder.command("/system/bin/logcat", "-b", "radio", "-d").
                        start();
                InputStream inputStream = process.getInputStream();
                byte[] buffer = new byte[4096];

                Log.w(CallHelperApp.TAG, "Try to read from logcat read trial process.");
                while (running) {
                    int bytesRead = inputStream.read(buffer);

                    if( bytesRead == -1) {
                        break;
                    }
                    totalBytesReaded += bytesRead;
                }
            } catch (Exception e) {
                Log.w(CallHelperApp.TAG, e.getMessage());
            }
            // The process is destroyed whether reading ended normally, failed or was stopped, so
            // no logcat child is left running.
            if (process!=null) {
                Log.w(CallHelperApp.TAG, "Destroy logcat read trial process.");
                process.destroy();
            }
            Log.w(CallHelperApp.TAG, "End logcat read trial thread, " + totalBytesReaded + " bytes read." );
        }
    }
}
