/*
 * Exercises MainActivity under Robolectric: stored settings on screen, and check boxes and seek
 * bars writing back to VibrateSettings with a preview vibration. It also covers the premium lock
 * on the bars, the subscription dialog it leads to, the ad row and the two diagnostic rows. Each
 * test launches a fresh activity after startHost has prepared WorkManager. Purchases are injected
 * by calling the activity's BillingManager callback directly.
 */
package com.dalvenor.huangwei.vibrate250.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.dalvenor.huangwei.vibrate250.R;
import com.dalvenor.huangwei.vibrate250.TestHost;
import com.dalvenor.huangwei.vibrate250.billing.BillingManager;
import com.dalvenor.huangwei.vibrate250.model.VibrateSettings;
import com.dalvenor.huangwei.vibrate250.workers.CheckCallWatcherWorker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity mActivity;

    @Before
    public void startHost() {
        // Gives this test's application its own WorkManager instance, so none carries over from an
        // earlier test.
        TestHost.startWorkManager();
    }

    private void launch() {
        // setup() drives the activity through create, start, resume and visible, so views and
        // listeners exist before any assertion.
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private <T extends View> T view(int id) {
        return mActivity.findViewById(id);
    }

    private long lastVibration() {
        // The shadow records only the most recent duration, so tests read it right after the
        // action or reset it first.
        return shadowOf(mActivity.getSystemService(android.os.Vibrator.class)).getMilliseconds();
    }

    private String latestDialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails at once if the latest dialog was already dismissed, not only when its text
        // differs.
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Opens the subscription dialog, taps the button and lets the app's delay pass. */
    private void tapInSubscriptionDialog(int button) {
        ((View) ((View) view(R.id.seekBarVibrateWhenHangUp)).getParent()).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void screenShowsSavedSettings() {
        VibrateSettings settings = new VibrateSettings(RuntimeEnvironment.getApplication());
        settings.setVibrateWhenHangUpEnable(false);
        settings.setVibrateWhenAnswerLen(200);
        settings.setVibrateWhenHangUpLen(500);

        launch();

        // The values were saved before launch, so these checks show the activity reads
        // VibrateSettings when it is created.
        assertEquals(mActivity.getString(R.string.app_name), ((Toolbar) view(R.id.activity_toolbar)).getTitle());
        // The answer flag was never set and shows checked.
        assertTrue(((CheckBox) view(R.id.checkVibrateWhenAnsweredEnable)).isChecked());
        assertFalse(((CheckBox) view(R.id.checkVibrateWhenHangUpEnable)).isChecked());
        // 200 ms shows as 25 and 500 ms as 100. Together with 75 giving 400 ms below, these fit
        // length = 100 + 4 × progress.
        assertEquals(25, ((SeekBar) view(R.id.seekBarVibrateWhenAnswered)).getProgress());
        assertEquals(100, ((SeekBar) view(R.id.seekBarVibrateWhenHangUp)).getProgress());
    }

    @Test
    public void checkBoxTapSavesAndPreviewsWhenSwitchedOn() {
        launch();
        // Clears the recorded duration so the 0 below means the first tap played nothing.
        ShadowVibrator.reset();
        CheckBox hangUp = view(R.id.checkVibrateWhenHangUpEnable);

        // The box starts checked, so the first tap switches it off and saves false.
        hangUp.performClick();
        assertFalse(new VibrateSettings(mActivity).getVibrateWhenHangUpEnable());
        assertEquals(0, lastVibration());

        hangUp.performClick();
        assertTrue(new VibrateSettings(mActivity).getVibrateWhenHangUpEnable());
        // Switching on saves true and plays a 300 ms preview.
        assertEquals(300, lastVibration());
    }

    @Test
    public void withoutPremiumBarsAreLockedAndTheirAreaOpensSubscription() {
        launch();
        SeekBar answer = view(R.id.seekBarVibrateWhenAnswered);
        // Both bars are disabled without a purchase, so the tap below goes to the bar's parent
        // row.
        assertFalse(answer.isEnabled());
        assertFalse(((View) view(R.id.seekBarVibrateWhenHangUp)).isEnabled());

        ((View) answer.getParent()).performClick();

        assertEquals(mActivity.getString(R.string.upgrade_to_premium), latestDialogText(androidx.appcompat.R.id.alertTitle));
    }

    @Test
    public void aboutMenuOpensAboutDialog() {
        launch();

        // Runs the options-item handler without a menu being shown.
        shadowOf(mActivity).clickMenuItem(R.id.menu_about);

        assertEquals("VibrateCall 2.1", latestDialogText(androidx.appcompat.R.id.alertTitle));
    }

    @Test
    public void withoutPurchaseAdStandsAtBottomAndCloseOpensSubscription() {
        launch();
        ViewGroup root = view(R.id.activity_view_root);
        // The ad group is taken as the root's last child, so the test also checks that it sits
        // after the other content.
        View adGroup = root.getChildAt(root.getChildCount() - 1);
        ImageView close = adGroup.findViewById(R.id.close_ad);

        assertNotNull(adGroup.findViewById(R.id.adview));
        assertEquals(View.VISIBLE, adGroup.getVisibility());
        // ALIGN_PARENT_BOTTOM holds RelativeLayout.TRUE when the rule is set, which pins the ad to
        // the bottom.
        assertEquals(RelativeLayout.TRUE,
                ((RelativeLayout.LayoutParams) adGroup.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        assertEquals(View.VISIBLE, close.getVisibility());

        close.performClick();

        assertEquals(mActivity.getString(R.string.upgrade_to_premium), latestDialogText(androidx.appcompat.R.id.alertTitle));
    }

    @Test
    public void restoreWithoutPurchaseShowsErrorAndKeepsAd() {
        launch();

        // The neutral button restores; with no purchase the activity shows an error dialog after
        // its delay.
        tapInSubscriptionDialog(AlertDialog.BUTTON_NEUTRAL);

        assertEquals(mActivity.getString(R.string.restore_subscription_error), latestDialogText(android.R.id.message));
        assertFalse(((View) view(R.id.seekBarVibrateWhenAnswered)).isEnabled());
        // The parent of adview is the ad group whose visibility the activity toggles.
        assertEquals(View.VISIBLE, ((View) view(R.id.adview).getParent()).getVisibility());
    }

    @Test
    public void subscribeWithoutDetailsShowsError() {
        launch();

        // The positive button subscribes; with no product details loaded it shows the refresh
        // error.
        tapInSubscriptionDialog(AlertDialog.BUTTON_POSITIVE);

        assertEquals(mActivity.getString(R.string.refresh_subscription_error), latestDialogText(android.R.id.message));
    }

    @Test
    public void purchaseUnlocksBarsHidesAdAndSavesLength() throws Exception {
        launch();
        BillingManager billingManager = ReflectionHelpers.getField(mActivity, "mBillingManager");
        // Built from purchase JSON and a signature; purchaseState 0 with acknowledged true
        // describes a completed, acknowledged purchase.
        Purchase purchase = new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"com.dalvenor.huangwei.vibrate250\","
                + "\"productId\":\"premium_monthly\",\"purchaseTime\":1,\"purchaseState\":0,"
                + "\"purchaseToken\":\"token\",\"autoRenewing\":true,\"acknowledged\":true}", "signature");

        // Called with OK, BillingManager forwards the list to the activity as if the billing
        // service had reported it.
        billingManager.onPurchasesUpdated(BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.OK).build(), Collections.singletonList(purchase));

        SeekBar hangUp = view(R.id.seekBarVibrateWhenHangUp);
        assertTrue(hangUp.isEnabled());
        assertTrue(((View) view(R.id.seekBarVibrateWhenAnswered)).isEnabled());
        // GONE, not INVISIBLE, so the ad row gives up its space.
        assertEquals(View.GONE, ((View) view(R.id.adview).getParent()).getVisibility());

        hangUp.setProgress(75);
        // setProgress alone does not reach onStopTrackingTouch, where the activity saves and
        // previews, so the test calls the registered listener itself.
        shadowOf(hangUp).getOnSeekBarChangeListener().onStopTrackingTouch(hangUp);

        // Progress 75 gives 400 ms, which is both saved and played.
        assertEquals(400, new VibrateSettings(mActivity).getVibrateWhenHangUpLen());
        assertEquals(400, lastVibration());
    }

    private void assertRow(int progressId, int stateId, int textId, int drawableId, int stringId) {
        assertEquals(View.INVISIBLE, ((View) view(progressId)).getVisibility());
        ImageView state = view(stateId);
        assertEquals(View.VISIBLE, state.getVisibility());
        // Compares the resource the drawable was made from, since drawable objects carry no id to
        // compare.
        assertEquals(drawableId, shadowOf(state.getDrawable()).getCreatedFromResId());
        assertEquals(mActivity.getString(stringId), ((TextView) view(textId)).getText().toString());
    }

    private Intent tapRow(int textId) {
        ((View) view(textId).getParent()).performClick();
        // Returns and removes the next started intent, or null if none, so each tapRow call sees
        // only its own.
        return shadowOf(mActivity).getNextStartedActivity();
    }

    @Test
    public void diagnosticsWarnWithoutLogGroupAndCallWatcherAndRowsOpenGuides() {
        launch();
        // The checks complete later, so the test waits until both state icons are visible.
        TestHost.waitForDiagnostics(mActivity);

        // With nothing installed or granted, both rows show the warning icon and text.
        assertRow(R.id.check_permission_progress, R.id.check_permission_state, R.id.check_permission_text,
                R.drawable.ic_warning, R.string.readlog_permission_nok);
        assertRow(R.id.check_callwatcher_progress, R.id.check_callwatcher_state, R.id.check_callwatcher_text,
                R.drawable.ic_warning, R.string.callwatcher_not_ready);

        Intent guide = tapRow(R.id.check_permission_text);
        assertEquals(Intent.ACTION_VIEW, guide.getAction());
        assertEquals(mActivity.getString(R.string.readlog_permission_guide_url), guide.getDataString());
        guide = tapRow(R.id.check_callwatcher_text);
        assertEquals(Intent.ACTION_VIEW, guide.getAction());
        assertEquals(mActivity.getString(R.string.callwatcher_setup_guide_url), guide.getDataString());
    }

    @Test
    public void callWatcherInstalledPermittedAndEnabledIsReadyAndRowOpensIt() {
        Application application = RuntimeEnvironment.getApplication();
        PackageInfo callWatcher = new PackageInfo();
        callWatcher.packageName = CheckCallWatcherWorker.CALLWATCHER_PKG;
        shadowOf(application.getPackageManager()).installPackage(callWatcher);
        // The installed package, these two permissions and the enabled service make up the three
        // conditions the test name lists.
        shadowOf(application).grantPermissions(Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.READ_PHONE_STATE);
        AccessibilityServiceInfo service = new AccessibilityServiceInfo();
        // AccessibilityServiceInfo offers no public setter for the settings activity name, so the
        // field is set by reflection to the worker's constant.
        ReflectionHelpers.setField(service, "mSettingsActivityName", CheckCallWatcherWorker.CALLWATCHER_ACCESSBILITY_SETTING_ACTIVITYNAME);
        shadowOf(application.getSystemService(AccessibilityManager.class))
                .setEnabledAccessibilityServiceList(Collections.singletonList(service));

        launch();
        TestHost.waitForDiagnostics(mActivity);

        assertRow(R.id.check_callwatcher_progress, R.id.check_callwatcher_state, R.id.check_callwatcher_text,
                R.drawable.ic_tick, R.string.callwatcher_is_ready);
        Intent open = tapRow(R.id.check_callwatcher_text);
        assertEquals(CheckCallWatcherWorker.CALLWATCHER_ACCESSBILITY_SETTING_ACTIVITYNAME, open.getComponent().getClassName());
    }
}
