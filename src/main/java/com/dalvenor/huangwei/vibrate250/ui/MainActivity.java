/*
 * Main settings screen: it loads the two vibration switches and lengths from VibrateSettings and
 * writes them back on each checkbox click or when a seek bar is released. Two WorkManager
 * work-info lists from DiagViewModel drive a spinner, tick or warning for the READ_LOGS permission
 * and the call watcher, and both checks restart on every onStart. The seek bars start disabled and
 * are enabled only when BillingManager reports a non-empty purchase list; an empty list shows an
 * ad instead. Tapping a disabled bar or the ad's close button opens the subscription dialog, which
 * leads either to a SKU query and purchase flow or to a purchase query. mLoadingDialog is shared
 * between each request and the callback that answers it.
 */
package com.dalvenor.huangwei.vibrate250.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.work.WorkInfo;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.dalvenor.huangwei.ads.SimpleAdManager;
import com.dalvenor.huangwei.vibrate250.R;
import com.dalvenor.huangwei.vibrate250.billing.BillingConstants;
import com.dalvenor.huangwei.vibrate250.billing.BillingManager;
import com.dalvenor.huangwei.vibrate250.model.DiagViewModel;
import com.dalvenor.huangwei.vibrate250.model.VibrateSettings;
import com.dalvenor.huangwei.vibrate250.workers.CheckCallWatcherWorker;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";

    /**
     * Read once in onCreate and then written on each checkbox click or finished seek-bar drag.
     */
    private VibrateSettings mVibrateSettings;

    /**
     * Both bars stay disabled until the billing listener gets a non-empty purchase list;
     * onClickSeekbarDelegation relies on that disabled state.
     */
    private SeekBar mVibrateWhenAnswerSeekBar;
    private SeekBar mVibrateWhenHangUpSeekBar;

    private DiagViewModel mDiagViewModel;

    private View mCheckPermissionProgressBar;
    private ImageView mCheckPermissionStateImage;
    private TextView mCheckPermissionText;

    private View mCheckCallWatcherProgressBar;
    private ImageView mCheckCallWatcherStateImage;
    private TextView mCheckCallWatcherText;

    /**
     * Spinner opened by a subscribe or restore tap and dismissed by the callback that answers it;
     * it is not set back to null, so later null checks only tell whether one was ever opened.
     */
    private AlertDialog mLoadingDialog;
    private BillingManager mBillingManager;
    /**
     * Created by the first showAd call, so until then the lifecycle forwards below skip it.
     */
    private SimpleAdManager mAdManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.ac_main);
        this.setSupportActionBar(findViewById(R.id.activity_toolbar));
        this.setTitle(getString(R.string.app_name));

        CheckBox checkVibrateWhenAnswerEnable = findViewById(R.id.checkVibrateWhenAnsweredEnable);
        CheckBox checkVibrateWhenHangUpEnable = findViewById(R.id.checkVibrateWhenHangUpEnable);

        mVibrateWhenAnswerSeekBar = findViewById(R.id.seekBarVibrateWhenAnswered);
        // Disabled until a purchase is reported; the saved progress is still loaded below so the
        // bar shows the stored length.
        mVibrateWhenAnswerSeekBar.setEnabled(false);
        mVibrateWhenHangUpSeekBar = findViewById(R.id.seekBarVibrateWhenHangUp);
        mVibrateWhenHangUpSeekBar.setEnabled(false);
        mVibrateWhenAnswerSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener); // change event
        mVibrateWhenHangUpSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener); // change event

        mVibrateSettings = new VibrateSettings(this);
        checkVibrateWhenAnswerEnable.setChecked(mVibrateSettings.getVibrateWhenAnswerEnable());
        checkVibrateWhenHangUpEnable.setChecked(mVibrateSettings.getVibrateWhenHangUpEnable());
        // Inverse of the save formula in onStopTrackingTouch: progress = (length -
        // MIN_VIBRATE_LEN) / 4, so a stored MIN_VIBRATE_LEN + 42 shows as 10 and is written back
        // as MIN_VIBRATE_LEN + 40 if the bar is moved and released there.
        mVibrateWhenAnswerSeekBar.setProgress((int) ((mVibrateSettings.getVibrateWhenAnswerLen() - VibrateSettings.MIN_VIBRATE_LEN) / 4));
        mVibrateWhenHangUpSeekBar.setProgress((int) ((mVibrateSettings.getVibrateWhenHangUpLen() - VibrateSettings.MIN_VIBRATE_LEN) / 4));

        mCheckPermissionProgressBar = findViewById(R.id.check_permission_progress);
        mCheckPermissionStateImage = findViewById(R.id.check_permission_state);
        mCheckPermissionText = findViewById(R.id.check_permission_text);

        mCheckCallWatcherProgressBar = findViewById(R.id.check_callwatcher_progress);
        mCheckCallWatcherStateImage = findViewById(R.id.check_callwatcher_state);
        mCheckCallWatcherText = findViewById(R.id.check_callwatcher_text);

        // The view model outlives configuration changes, and the observers are bound to this
        // activity's lifecycle, so the handlers are called only while it is started.
        mDiagViewModel = ViewModelProviders.of(this).get(DiagViewModel.class);
        mDiagViewModel.getCheckPermissionWorkInfo().observe(this, this::handlePermissionCheck);
        mDiagViewModel.getCheckCallWatcherWorkInfo().observe(this, this::handleCallWatcherCheck);
        // Setup, purchase and consume results come back through mBillingUpdatesListener defined
        // below.
        mBillingManager = new BillingManager(this, mBillingUpdatesListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Every return to the screen, such as coming back from a guide page or a settings screen,
        // reruns both checks and refreshes their icons.
        mDiagViewModel.checkPermissionAndCallWatcher();
    }

    @Override
    public void onResume() {
        super.onResume();
        // mAdManager is null until showAd runs, hence the same guard in each lifecycle forward.
        if (mAdManager != null)
            mAdManager.onActivityResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mAdManager != null)
            mAdManager.onActivityPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAdManager != null)
            mAdManager.onActivityDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_about) {
            TextView tvMessage = new TextView(this);
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // Integer form of 24 dp: at 480 dpi, 24 * 480 / 160 = 72 px.
            int padding = 24 * displayMetrics.densityDpi / 160;
            tvMessage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            tvMessage.setPadding(padding, padding, padding, padding);
            tvMessage.setText(Html.fromHtml("<p>This app has only been tested on Google Pixel phones with stock Android system image. We do NOT guarantee that it can work on any other phones. And it also requests additional steps to help it work. If you do not understand those operations, please stop use it and simply uninstall it. Do not give 1-star rate just because it cannot work on your phone.</p>" +
                    "<b><a href=\"https://vibratecall.example/vibratecall-privacy-policy\">VibrateCall Privacy Policy</a></b><p/>" +
                    "<a href=\"https://vibratecall.example/vibratecall-permission-guide\">'READ_LOGS Permission' guide</a><p/>" +
                    "<a href=\"https://vibratecall.example/outgoing-call-watcher\">CallWatcher setup guide</a><p>All Rights Reserved by <br>" +
                    "<a href=\"mailto:developer@vibratecall.example\"><b>developer@vibratecall.example</b></a></p>"));
            // Without a link movement method the anchors in the HTML would show but not respond to
            // taps.
            tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(String.format("VibrateCall %s", "2.1")).setView(tvMessage)
                    .setPositiveButton("OK", null).create().show();
        }
        // Every item, the about entry included, still goes to the superclass, and its result is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Public with one View parameter, the form an XML onClick handler takes; the view id picks
     * which switch is saved, and any other id is ignored.
     */
    public void onclickCheckBox(View view) {
        if (view.getId() == R.id.checkVibrateWhenAnsweredEnable) {
            mVibrateSettings.setVibrateWhenAnswerEnable(((CheckBox) view).isChecked());
        } else if (view.getId() == R.id.checkVibrateWhenHangUpEnable) {
            mVibrateSettings.setVibrateWhenHangUpEnable(((CheckBox) view).isChecked());
        }
    }

    private SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Only the position at release is saved; onProgressChanged below ignores intermediate
            // moves.
            if (seekBar.getId() == R.id.seekBarVibrateWhenAnswered) { // save settings
                // Each progress step adds 4 to MIN_VIBRATE_LEN: progress 10 saves MIN_VIBRATE_LEN
                // + 40.
                long vibrateDuration = seekBar.getProgress() * 4 + VibrateSettings.MIN_VIBRATE_LEN;
                mVibrateSettings.setVibrateWhenAnswerLen(vibrateDuration);
            } else if (seekBar.getId() == R.id.seekBarVibrateWhenHangUp) {
                long vibrateDuration = seekBar.getProgress() * 4 + VibrateSettings.MIN_VIBRATE_LEN;
                mVibrateSettings.setVibrateWhenHangUpLen(vibrateDuration);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // do nothing
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // do nothing
        }
    };

    private void handlePermissionCheck(List<WorkInfo> workInfos) {
        // A null or empty list leaves the current icon and text unchanged.
        if (workInfos == null || workInfos.isEmpty()) {
            return;
        }
        // Only the first WorkInfo of the list is read.
        WorkInfo workInfo = workInfos.get(0);
        // Finished covers succeeded, failed and cancelled; only succeeded counts as the permission
        // granted, and any other end state shows the warning.
        if (workInfo.getState().isFinished()) {
            mCheckPermissionProgressBar.setVisibility(View.INVISIBLE);
            mCheckPermissionStateImage.setVisibility(View.VISIBLE);
            boolean isReadLogsPermissionGranted = workInfo.getState() == WorkInfo.State.SUCCEEDED;
            mCheckPermissionStateImage.setImageResource(isReadLogsPermissionGranted ? R.drawable.ic_tick : R.drawable.ic_warning);
            mCheckPermissionText.setText(isReadLogsPermissionGranted ? R.string.readlog_permission_ok : R.string.readlog_permission_nok);
        } else {
            // Enqueued, blocked or running work shows the spinner and hides the result icon,
            // leaving the text as it was.
            mCheckPermissionProgressBar.setVisibility(View.VISIBLE);
            mCheckPermissionStateImage.setVisibility(View.INVISIBLE);
        }
    }

    private void handleCallWatcherCheck(List<WorkInfo> workInfos) {
        if (workInfos == null || workInfos.isEmpty()) {
            return;
        }
        // Same first-item rule as the permission check; here success means the call watcher was
        // found ready.
        WorkInfo workInfo = workInfos.get(0);
        if (workInfo.getState().isFinished()) {
            mCheckCallWatcherProgressBar.setVisibility(View.INVISIBLE);
            mCheckCallWatcherStateImage.setVisibility(View.VISIBLE);
            boolean isCallWatcherAlive = workInfo.getState() == WorkInfo.State.SUCCEEDED;
            mCheckCallWatcherStateImage.setImageResource(isCallWatcherAlive ? R.drawable.ic_tick : R.drawable.ic_warning);
            mCheckCallWatcherText.setText(isCallWatcherAlive ? R.string.callwatcher_is_ready : R.string.callwatcher_not_ready);
        } else {
            mCheckCallWatcherProgressBar.setVisibility(View.VISIBLE);
            mCheckCallWatcherStateImage.setVisibility(View.INVISIBLE);
        }
    }

    public void onClickSeekbarDelegation(View view) {
        // The offer opens while either bar is still disabled; after a reported purchase has
        // enabled both, the tap does nothing.
        if (!mVibrateWhenAnswerSeekBar.isEnabled() || !mVibrateWhenHangUpSeekBar.isEnabled()) {
            showSubscriptionDialog();
        }
    }

    public void onClickCheckPermission(View view) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(getString(R.string.readlog_permission_guide_url)));
        startActivity(intent);
    }

    public void onclickCheckCallWatcher(View view) {
        // If the watcher package is installed, an explicit component intent opens its
        // accessibility settings screen; otherwise the setup guide URL from resources opens in a
        // viewer.
        if (mDiagViewModel.isCallWatcherInstalled()) {
            Intent intent = new Intent();
            ComponentName componentName = new ComponentName(CheckCallWatcherWorker.CALLWATCHER_PKG, CheckCallWatcherWorker.CALLWATCHER_ACCESSBILITY_SETTING_ACTIVITYNAME);
            intent.setComponent(componentName);
            startActivity(intent);
        } else {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getString(R.string.callwatcher_setup_guide_url)));
            startActivity(intent);
        }
    }

    public void onClickCloseAd(View view) {
        showSubscriptionDialog();
    }

    private void showSubscriptionDialog() {
        // Subscribe leads to the SKU query and restore to a purchase query; both open
        // mLoadingDialog first and start their request one second later on the main thread through
        // a view post. Cancel only closes the dialog.
        AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(R.string.upgrade_to_premium).setMessage(R.string.premium_description)
                .setPositiveButton(R.string.subscribe, (dialog, which) -> {
                            dialog.dismiss();
                            mLoadingDialog = DialogUtils.showLoadingDialog(MainActivity.this, getString(R.string.refresh_subscription));
                            mCheckCallWatcherText.postDelayed(() -> updatePremiumSubscriptionSkuDetails(), 1000);
                        })
                .setNegativeButton(R.string.cancel, null)
                .setNeutralButton(R.string.restore_subscription, (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    mLoadingDialog = DialogUtils.showLoadingDialog(MainActivity.this, getString(R.string.restore_subscription) + "...");
                    mCheckCallWatcherText.postDelayed(() -> mBillingManager.queryPurchases(), 1000);
                }).create();
        alertDialog.show();
    }

    public void showAd() {
        // The ad view is built and attached to the root only once; later calls only show it again.
        if (mAdManager == null) {
            mAdManager = new SimpleAdManager(this);
            mAdManager.initAndAddAD(findViewById(R.id.activity_view_root));
            mAdManager.setCloseAdBtnClickListener(this::onClickCloseAd);
        }
        mAdManager.showAd();
    }

    private void updatePremiumSubscriptionSkuDetails() {
        // The answer arrives in mSkuDetailsResponseListener, which closes the loading dialog and
        // lists the offers.
        mBillingManager.querySkuDetailsAsync(BillingClient.SkuType.SUBS,
                BillingConstants.SUBSCRIPTIONS_SKUS, mSkuDetailsResponseListener);

    }

    private BillingManager.BillingUpdatesListener mBillingUpdatesListener = new BillingManager.BillingUpdatesListener() {
        @Override
        public void onBillingClientSetupFinished() {
            // nothing
        }

        @Override
        public void onConsumeFinished(String token, int result) {
            // nothing
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            Log.d(TAG, "onPurchasesUpdated() called with: purchases = [" + purchases + "]");
            // Closes the restore spinner whatever the outcome, before the empty and non-empty
            // cases are told apart.
            if (mLoadingDialog != null)
                mLoadingDialog.dismiss();
            // An empty list means no active subscription: an optional error alert, then the ad.
            if (purchases.isEmpty()) {
                // unsubscribed or expired
                if (mLoadingDialog != null) {
                    // Shown only if a loading dialog was ever opened, that is after a subscribe or
                    // restore tap; the view post runs it on the main thread.
                    mCheckCallWatcherText.post(() -> DialogUtils.showSimpleAlert(MainActivity.this, getString(R.string.error), getString(R.string.restore_subscription_error)));
                }

                showAd();
            } else {
                // Any non-empty list unlocks both length bars and hides the ad; the purchases
                // themselves are only logged.
                if (mAdManager != null)
                    mAdManager.hideAd();

                mVibrateWhenAnswerSeekBar.setEnabled(true);
                mVibrateWhenHangUpSeekBar.setEnabled(true);
                for (Purchase purchase : purchases) {
                    Log.d(TAG, "onPurchasesUpdated: " + purchase);
                }
            }
        }
    };

    /**
     * A lambda, so this means the activity, used as the context for both dialogs.
     */
    private SkuDetailsResponseListener mSkuDetailsResponseListener = (responseCode, skuDetailsList) -> {
        // The spinner from the subscribe tap closes before either result is shown.
        if (mLoadingDialog != null)
            mLoadingDialog.dismiss();

        // An empty list alone decides the error case.
        if (skuDetailsList.isEmpty()) {
            DialogUtils.showSimpleAlert(this, getString(R.string.error), getString(R.string.refresh_subscription_error));
        } else {
            // Each entry reads 'description - price' in the same order as skuDetailsList, so the
            // tapped index picks the SKU passed to the purchase flow.
            List<String> itemList = new ArrayList<>();
            for (int i = 0; i < skuDetailsList.size(); i++) {
                SkuDetails skuDetails = skuDetailsList.get(i);
                Log.d(TAG, "onSkuDetailsResponse: " + skuDetails);
                itemList.add(String.format("%s - %s", skuDetails.getDescription(), skuDetails.getPrice()));
            }
            // Picking an entry starts a subscription purchase for that SKU; its result reaches
            // onPurchasesUpdated, which unlocks the bars.
            final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.premium_subscription)
                    .setItems(itemList.toArray(new String[0]), (dialog1, which) -> mBillingManager.initiatePurchaseFlow(skuDetailsList.get(which).getSku(), BillingClient.SkuType.SUBS))
                    .setNegativeButton(R.string.cancel, null).create();
            dialog.show();
        }
    };
}
