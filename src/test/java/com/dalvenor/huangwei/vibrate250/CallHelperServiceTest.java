/*
 * Drives CallHelperService end to end. Each test starts the service as for an outgoing call,
 * appends radio log lines to the buffer file that feeds it, and compares the vibrator's last
 * duration with the lengths stored in VibrateSettings. The service's private processor is fetched
 * by reflection so a test can wait for its thread to end.
 */
package com.dalvenor.huangwei.vibrate250;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Vibrator;

import com.dalvenor.huangwei.vibrate250.logprocessor.GenericDevProcessor;
import com.dalvenor.huangwei.vibrate250.logprocessor.RadioLogProcessor;
import com.dalvenor.huangwei.vibrate250.model.VibrateSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/** Needs the logcat stand-in at /system/bin/logcat, as .ci/run installs it. */
@RunWith(RobolectricTestRunner.class)
public class CallHelperServiceTest {

    static final Path RADIO_BUFFER = Paths.get("/tmp/logcat-radio.log");
    static final String ANSWER = "D/RILJ    (  862): [3815]< GET_CURRENT_CALLS  {[id=1,ACTIVE,toa=129,norm,mo,0,voc,noevp,,cli=1,,1] }";
    static final String HANG_UP = "D/RILJ    (  862): [3822]> HANGUP 1";

    private VibrateSettings mSettings;
    private RadioLogProcessor mProcessor;

    @Before
    public void setUp() throws IOException {
        mSettings = new VibrateSettings(RuntimeEnvironment.getApplication());
        // Distinct lengths for the two events let each assertion tell which event vibrated.
        mSettings.setVibrateWhenAnswerLen(200);
        mSettings.setVibrateWhenHangUpLen(460);
        // The shadow's last duration is shared state; resetting it makes 0 mean no vibration since
        // setup.
        ShadowVibrator.reset();
    }

    private long lastVibration() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(Vibrator.class)).getMilliseconds();
    }

    /**
     * Starts the service as CallWatcher does, after a line of an earlier call, and waits until the
     * service has cleared it; returns the service's processor.
     */
    static RadioLogProcessor startCall() throws IOException {
        // Overwrites the buffer, so lines left by an earlier test are gone. The first test then
        // checks that this answer line causes no vibration.
        Files.write(RADIO_BUFFER, (ANSWER + "\n").getBytes());
        CallHelperService service = Robolectric.buildService(CallHelperService.class,
                new Intent().putExtra("NewOutGoingCall", "5550100")).create().startCommand(0, 1).get();
        TestHost.waitUntil(() -> RADIO_BUFFER.toFile().length() == 0);
        return ReflectionHelpers.getField(service, "mProcessor");
    }

    static void radio(String line) throws IOException {
        // APPEND keeps any lines not yet read; each line ends in a newline.
        Files.write(RADIO_BUFFER, (line + "\n").getBytes(), StandardOpenOption.APPEND);
    }

    @Test
    public void answerAndHangUpVibrateForStoredLengths() throws Exception {
        mProcessor = startCall();
        assertEquals(GenericDevProcessor.class, mProcessor.getClass());
        assertEquals(0, lastVibration());

        radio(ANSWER);
        // Waits instead of asserting at once, because the processor reacts on its own thread.
        TestHost.waitUntil(() -> lastVibration() == 200);
        radio(HANG_UP);
        // Returns when the processor thread ends or after 10 s; the next assertion then sees the
        // hang-up vibration.
        mProcessor.join(10000);

        assertEquals(460, lastVibration());
    }

    @Test
    public void eventSwitchedOffDoesNotVibrate() throws Exception {
        mSettings.setVibrateWhenHangUpEnable(false);
        mProcessor = startCall();
        assertEquals(GenericDevProcessor.class, mProcessor.getClass());

        radio(ANSWER);
        TestHost.waitUntil(() -> lastVibration() == 200);
        // Clears the 200 ms answer vibration, so the final 0 can only mean the hang-up did not
        // vibrate.
        ShadowVibrator.reset();
        radio(HANG_UP);
        mProcessor.join(10000);

        // Even with the event switched off, the hang-up still ends the processor thread.
        assertFalse(mProcessor.isAlive());
        assertEquals(0, lastVibration());
    }
}
