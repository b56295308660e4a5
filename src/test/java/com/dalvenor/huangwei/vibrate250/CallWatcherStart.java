package com.dalvenor.huangwei.vibrate250;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVibrator;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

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
        Files.write(CallHelperServiceTest.RADIO_BUFFER, "\n".getBytes());
        Robolectric.buildService(CallHelperService.class,
                new Intent().putExtra("NewOutGoingCall", "5550100")).create().startCommand(0, 1);
        TestHost.waitUntil(() -> CallHelperServiceTest.RADIO_BUFFER.toFile().length() == 0);
        ShadowVibrator vibrator = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Vibrator.class));

        for (String line : Files.readAllLines(Paths.get(System.getProperty("radio.lines")))) {
            System.out.println("radio: " + line);
            Files.write(CallHelperServiceTest.RADIO_BUFFER, (line + "\n").getBytes(), StandardOpenOption.APPEND);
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
