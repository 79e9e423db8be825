// Stand-in for Google Mobile Ads' rewarded video (the ad service is not rebuilt here): it never
// loads, so it is never shown.
package com.google.android.gms.ads.reward;

public class RewardedVideoAd {

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
