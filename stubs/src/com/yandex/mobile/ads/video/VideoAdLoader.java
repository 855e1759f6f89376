// Stand-in for Yandex Mobile Ads' VideoAdLoader, which no registry serves here; only
// MainThreadVideoAdListener names its listener.
package com.yandex.mobile.ads.video;

import com.yandex.mobile.ads.impl.atg;

public class VideoAdLoader {
    public interface OnVideoAdLoadedListener {
        void onVideoAdLoaded(atg videoAd);

        void onVideoAdFailedToLoad(VideoAdError error);
    }
}
