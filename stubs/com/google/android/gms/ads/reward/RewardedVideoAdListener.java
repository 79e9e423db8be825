// Stand-in for Google Mobile Ads' rewarded video listener (the ad service is not rebuilt here).
package com.google.android.gms.ads.reward;

public interface RewardedVideoAdListener {
}
