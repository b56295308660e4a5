/*
 * Builds an ad banner with a close button from a layout, adds it to a parent view, and passes the
 * host activity's lifecycle on to the AdView. initAndAddAD must run before every other method,
 * because it creates the views and the AdRequest they all use.
 */
package com.dalvenor.huangwei.ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dalvenor.huangwei.vibrate250.R;

public class SimpleAdManager {

	private Activity mActivity;

	private AdView mAdView;

	private View mAdViewGroup;

	private ImageView mBtnCloseAd;

	private AdRequest mAdRequest;

	public SimpleAdManager(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Only the listener is attached here, so the caller decides what closing does, for example
	 * calling hideAd.
	 */
	public void setCloseAdBtnClickListener(View.OnClickListener listener) {
		mBtnCloseAd.setOnClickListener(listener);
	}

	public void initAndAddAD(ViewGroup parentGroup) {
		mAdViewGroup = mActivity.getLayoutInflater().inflate(
				R.layout.ad_group, null);
		mAdView = mAdViewGroup.findViewById(R.id.adview);
		mAdView.setAdListener(mAdListener);
		mBtnCloseAd = mAdViewGroup.findViewById(R.id.close_ad);
		mBtnCloseAd.setVisibility(View.INVISIBLE);

		AdRequest.Builder builder = new AdRequest.Builder();

		// Requests from these two registered devices are marked as test requests by the ads
		// library.
		builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
		builder.addTestDevice("319CBD1FEB8D8774BA2B14AE92382B55");

		mAdRequest = builder.build();
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		parentGroup.addView(mAdViewGroup, params);
	}

	public void onActivityDestroy() {
		mAdView.removeAllViews();
		mAdView.destroy();
	}

	public void onActivityPause() {
		mAdView.pause();
	}

	/**
	 * Every resume starts a fresh ad load, so the banner reloads each time the activity returns to
	 * the foreground.
	 */
	public void onActivityResume() {
		mAdView.resume();
		mAdView.loadAd(mAdRequest);
	}

	public void hideAd() {
		mAdViewGroup.setVisibility(View.GONE);
	}

	public void showAd() {
		mAdViewGroup.setVisibility(View.VISIBLE);
		mAdView.loadAd(mAdRequest);
	}

	/**
	 * The close button starts invisible and is shown on each successful load, so it appears only
	 * once there is an ad to close.
	 */
	private AdListener mAdListener = new AdListener() {
		@Override
		public void onAdLoaded() {
			super.onAdLoaded();
			mBtnCloseAd.setVisibility(View.VISIBLE);
		}
	};
}
