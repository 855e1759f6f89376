// Stand-in for the Yodo1 MAS ad SDK, which no registry serves here. No ad service is built: init
// reports failure, no ad is ever loaded, a banner request shows nothing and an interstitial request
// reports the "not loaded" error to the listener. The request counters let a test see that the app
// asked for an ad.
package com.yodo1.mas;

import android.app.Activity;

import com.yodo1.mas.error.Yodo1MasError;
import com.yodo1.mas.event.Yodo1MasAdEvent;

public class Yodo1Mas {
    private static final Yodo1Mas instance = new Yodo1Mas();

    public int bannerRequests;
    public int interstitialRequests;
    private InterstitialListener interstitialListener;

    public static Yodo1Mas getInstance() {
        return instance;
    }

    public void init(Activity activity, String appKey, InitListener listener) {
        listener.onMasInitFailed(new Yodo1MasError("No ad service is available"));
    }

    public void showBannerAd(Activity activity, int x, int y, int z) {
        bannerRequests++;
    }

    /**
     * Does nothing here, where the SDK hides the banner it has shown.
     */
    public void dismissBannerAd(boolean destroy) {
    }

    public void setInterstitialListener(InterstitialListener listener) {
        interstitialListener = listener;
    }

    public void showInterstitialAd(Activity activity) {
        interstitialRequests++;
        if (interstitialListener != null) {
            interstitialListener.onAdError(new Yodo1MasAdEvent(), new Yodo1MasError("No interstitial ad is loaded"));
        }
    }

    public boolean isRewardedAdLoaded() {
        return false;
    }

    public interface InitListener {
        void onMasInitSuccessful();

        void onMasInitFailed(Yodo1MasError error);
    }

    public interface InterstitialListener {
        void onAdOpened(Yodo1MasAdEvent event);

        void onAdError(Yodo1MasAdEvent event, Yodo1MasError error);

        void onAdClosed(Yodo1MasAdEvent event);
    }
}
