/*
 * Base thread that watches the radio logcat buffer for one call. run clears the buffer, starts the
 * subclass's logcat process, wraps its output in a BufferedReader and passes it to processLogs,
 * then destroys the process on any outcome. The volatile running flag is set by start and cleared
 * by gotoDie, and processLogs polls it through shouldContinue.
 */
package com.dalvenor.huangwei.vibrate250.logprocessor;

import android.util.Log;

import com.dalvenor.huangwei.vibrate250.CallHelperApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public abstract class RadioLogProcessor extends Thread {

    /**
     * Callbacks are invoked on this background thread, not on the main thread.
     */
    public interface OnCallStateChangedListener {
        void onCallAnswered();
        void onCallHungUp();
    }

    private volatile boolean running = false;
    protected OnCallStateChangedListener mListener;

    public RadioLogProcessor(OnCallStateChangedListener listener) {
        mListener = listener;
        if (mListener == null) throw new IllegalArgumentException("Call state listener cannot be null");
    }

    public void gotoDie() {
        // The flag is checked only between lines, so a processLogs blocked in readLine keeps
        // waiting until the next line arrives or the stream ends.
        running = false;
    }

    @Override
    public void start() {
        // Set before super.start so that shouldContinue already returns true when run begins.
        running = true;
        super.start();
    }

    @Override
    public void run() {
        Process logProcess = null;
        try {
            // Clearing first means old entries left in the buffer cannot match. cleanRadioLogFirst
            // waits for the clear to finish before reading starts.
            cleanRadioLogFirst();

            logProcess = startReadLogProcess();

            InputStream inputStream = logProcess.getInputStream();

            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);

            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

            Log.i(CallHelperApp.TAG, "Start processing radio log for current call.");

            processLogs(bufferedReader);

        } catch (Exception e) {
            // Any failure, including an interrupted wait during the clear, is only printed, and
            // the listener gets no callback.
            e.printStackTrace();
        } finally {
            if (logProcess != null) {
                // Destroying the process ends logcat, whose output otherwise never ends.
                logProcess.destroy();
            }
        }
    }

    protected abstract Process startReadLogProcess() throws IOException;

    protected void cleanRadioLogFirst() throws IOException, InterruptedException {
        ProcessBuilder processBuilder = new ProcessBuilder();
        Process process = processBuilder
                .command("/system/bin/logcat", "-b", "radio", "-c")
                .start();
        Log.i(CallHelperApp.TAG, "Clear radio log first.");
        process.waitFor();
        process.destroy();
    }

    protected abstract void processLogs(BufferedReader bufferedReader) throws IOException;

    protected boolean shouldContinue() {
        return running;
    }
}
