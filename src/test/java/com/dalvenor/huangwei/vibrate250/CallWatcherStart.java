package com.dalvenor.huangwei.vibrate250;

import static org.robolectric.Shadows.shadowOf;

import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVibrator;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Plays CallWatcher's part (README): starts CallHelperService with the "NewOutGoingCall" extra,
 * writes the radio lines of the file named by -Dradio.lines into the logcat stand-in's buffer,
 * one every 200 ms as a device does during the call, and prints each vibration the app makes.
 * Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class CallWatcherStart {

    @Test
    public void start() throws Exception {
        CallHelperServiceTest.startCall();
        ShadowVibrator vibrator = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Vibrator.class));

        for (String line : Files.readAllLines(Paths.get(System.getProperty("radio.lines")))) {
            System.out.println("radio: " + line);
            CallHelperServiceTest.radio(line);
            for (int i = 0; i < 20; i++) {
                Thread.sleep(10);
                if (vibrator.getMilliseconds() != 0) {
                    System.out.println("vibrate " + vibrator.getMilliseconds() + " ms");
                    ShadowVibrator.reset();
                }
            }
        }
    }
}
