/*
 * Checks how CallHelperApp.getLogProcessor picks a processor class name from the build
 * fingerprint. The prefix is tested only at the start, the earlier rule wins, and the first choice
 * is kept in a static field.
 */
package com.dalvenor.huangwei.vibrate250;

import static org.junit.Assert.assertEquals;

import com.dalvenor.huangwei.vibrate250.logprocessor.AsusWwA501cgProcessor;
import com.dalvenor.huangwei.vibrate250.logprocessor.AsusWwZenFoneProcessor;
import com.dalvenor.huangwei.vibrate250.logprocessor.GenericDevProcessor;
import com.dalvenor.huangwei.vibrate250.logprocessor.GsmConnectionProcessor;
import com.dalvenor.huangwei.vibrate250.logprocessor.NokiaProcessor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CallHelperAppTest {

    @After
    public void forgetProcessor() {
        // Runs after each test and before each assertProcessor call, so no fingerprint sees a
        // processor chosen for an earlier one.
        ReflectionHelpers.setStaticField(CallHelperApp.class, "cachedLogProcessor", null);
    }

    private void assertProcessor(String fingerprint, Class<?> processor) {
        forgetProcessor();
        ShadowBuild.setFingerprint(fingerprint);
        // The fingerprint is the failure message, so a failing case names itself.
        assertEquals(fingerprint, processor.getName(), CallHelperApp.getLogProcessor());
    }

    @Test
    public void processorIsChosenByFingerprintFirstMatchWinsAndIsKept() {
        assertProcessor("asus/WW_ZenFone/ASUS_T00F:4.4.2/KVT49L/WW_user_3.2.0.0:user/release-keys", AsusWwZenFoneProcessor.class);
        assertProcessor("asus/WW_a501cg/ASUS_T00F:4.4.2/KVT49L:user/release-keys", AsusWwA501cgProcessor.class);
        // Different prefixes can share a processor: this case and a later one both give
        // GsmConnectionProcessor.
        assertProcessor("Sony/D5322/D5322:4.4.2/19.1.1.C.0.56:user/release-keys", GsmConnectionProcessor.class);
        assertProcessor("Nokia/Dragon_00WW/DRG_sprout:9/PPR1.180610.011:user/release-keys", NokiaProcessor.class);
        assertProcessor("htc/htc_mecdwg/htc_mecdwg:4.4.2/KOT49H:user/release-keys", GsmConnectionProcessor.class);
        assertProcessor("google/sailfish/sailfish:10/QP1A.191005.007.A3:user/release-keys", GenericDevProcessor.class);
        // prefix tests only at the start, and the earlier test wins
        assertProcessor("google/asus/WW_ZenFone:10/user", GenericDevProcessor.class);
        assertProcessor("asus/WW_ZenFone/Nokia:10/user", AsusWwZenFoneProcessor.class);
        assertProcessor("Nokia/htc_mecdwg:10/user", NokiaProcessor.class);

        // The cache is not cleared here. This fingerprint alone would give GsmConnectionProcessor,
        // but the NokiaProcessor chosen just before is still returned.
        ShadowBuild.setFingerprint("Sony/D5322/D5322:4.4.2/user");
        assertEquals(NokiaProcessor.class.getName(), CallHelperApp.getLogProcessor());
    }
}
