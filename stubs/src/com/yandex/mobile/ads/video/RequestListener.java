// Stand-in for Yandex Mobile Ads' RequestListener, which no registry serves here; only
// MainThreadVideoAdListener names it.
package com.yandex.mobile.ads.video;

public interface RequestListener {
    void onFailure(VideoAdError error);

    void onSuccess(Object result);
}
