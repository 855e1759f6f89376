// Stand-in for Yandex Mobile Ads' VideoAdError, which no registry serves here; only
// MainThreadVideoAdListener names it.
package com.yandex.mobile.ads.video;

public class VideoAdError {
}
