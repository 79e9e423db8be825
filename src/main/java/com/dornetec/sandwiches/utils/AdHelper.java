/*
 * Wraps the mobile ads SDK in one lazily created shared instance that the app uses for a banner,
 * an interstitial and rewarded videos. init must run first, with an AppCompatActivity whose layout
 * holds the banner view. Until it does, or if the app-wide adIsRemoved flag was already set when
 * it ran, the ad fields stay null and the methods that null-check them skip their work. A counter
 * spaces out interstitials, and each interstitial is reloaded as soon as it closes so the next one
 * is ready.
 */
package com.dornetec.sandwiches.utils;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.dornetec.sandwiches.MyApplication;
import com.dornetec.sandwiches.R;

public class AdHelper {
    private static AdHelper INSTANCE;

    public static final String AD_INTERSTITIAL_UNIT = "ca-app-pub-0000000000000000/0000000000";
    public static final String AD_REWARD_UNIT = "ca-app-pub-0000000000000000/1111111111";

    private InterstitialAd mInterstitialAd;
    private RewardedVideoAd mRewardedVideoAd;
    private AdView mAdBannerView;
    public static final String LOG_TAG = "AD HELPER";
    /**
     * Counts showInterstitialAd calls; it is reset to 0 whenever an interstitial is shown.
     */
    private int counter = 0;

    public static AdHelper getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new AdHelper();
        }
        return INSTANCE;
    }

    public void init(Context context) {
        // Returning here leaves every ad field null, which the null checks in the other methods
        // depend on.
        if (MyApplication.getInstance().adIsRemoved) return;

        MobileAds.initialize(context, "ca-app-pub-0000000000000000~0000000000");

        mInterstitialAd = new InterstitialAd(context);
        mInterstitialAd.setAdUnitId(AD_INTERSTITIAL_UNIT);
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        // The listener is attached after loadAd, but it only handles onAdClosed, which cannot fire
        // before the ad has been shown.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Reloading on close normally has a fresh interstitial ready before the counter
                // reaches its threshold again.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });

        // This only fetches the SDK instance; a video is loaded only by a separate
        // loadRewardedVideoAd call.
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);

        // The cast throws ClassCastException unless context is an AppCompatActivity, and loadAd
        // fails if that layout has no adBannerView.
        mAdBannerView = ((AppCompatActivity) context).findViewById(R.id.adBannerView);
        mAdBannerView.loadAd(new AdRequest.Builder().build());
    }

    public void loadRewardedVideoAd() {
        if (mRewardedVideoAd != null) {
            mRewardedVideoAd.loadAd(AD_REWARD_UNIT, new AdRequest.Builder().build());
        }
    }

    public void setRewardVideoListener(RewardedVideoAdListener listener) {
        if (mRewardedVideoAd != null) {
            mRewardedVideoAd.setRewardedVideoAdListener(listener);
        }
    }

    public boolean isRewardVideoAvailable() {
        if (mRewardedVideoAd == null) return false;
        return mRewardedVideoAd.isLoaded();
    }

    public void showInterstitialAd() {

        // An ad is shown only once counter has reached 3. From a fresh start, calls one to three
        // only count up (0, 1, 2 become 1, 2, 3) and the fourth call shows the ad.
        if (!MyApplication.getInstance().adIsRemoved && mInterstitialAd != null && counter >= 3) {
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
                counter = 0;
            } else {
                Log.d(LOG_TAG, "The interstitial wasn't loaded yet.");
            }
        }
        // This runs on every call, including right after a show, so counter is 1 after showing and
        // every third call after that shows again. While the ad is not loaded the count keeps
        // growing, so the first call after it loads shows it at once.
        counter++;
    }

    public void showRewardAd() {

        if (!MyApplication.getInstance().adIsRemoved) {
            // Nothing here reloads the video after it is shown; the next one comes only from
            // another loadRewardedVideoAd call.
            if (mRewardedVideoAd.isLoaded()) {
                mRewardedVideoAd.show();
            } else {
                Log.d(LOG_TAG, "The mRewardedVideoAd wasn't loaded yet.");
            }

        }
    }

    public void showBanner() {
        Log.i(LOG_TAG, "BANNER VISIBLE");
        // The banner is made visible only while ads are not removed, whereas hideBanner hides it
        // whatever that flag says.
        if (!MyApplication.getInstance().adIsRemoved && mAdBannerView != null) {
            mAdBannerView.setVisibility(View.VISIBLE);
        }
    }

    public void hideBanner() {
        Log.i(LOG_TAG, "BANNER GONE");
        if (mAdBannerView != null) {
            mAdBannerView.setVisibility(View.GONE);
        }
    }
}
