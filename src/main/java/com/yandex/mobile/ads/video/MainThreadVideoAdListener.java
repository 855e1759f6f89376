/*
 * Forwards load results to a listener by posting each callback to a handler on the main looper, so
 * the listener runs on the main thread. setListener and the posted runnables share lock, so a
 * listener cleared before a runnable executes receives nothing, and cancelPendingCallbacks drops
 * callbacks not yet run.
 */
package com.yandex.mobile.ads.video;

import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.impl.atg;

/**
 * Delivers request results to the registered listener on the main thread.
 */
public final class MainThreadVideoAdListener implements RequestListener {
    final Object lock = new Object();
    final private Handler mainHandler = new Handler(Looper.getMainLooper());
    VideoAdLoader.OnVideoAdLoadedListener listener;

    MainThreadVideoAdListener() {
    }

    @Override
    public final void onFailure(final VideoAdError error) {
        mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                synchronized (lock) {
                    if (listener != null) {
                        listener.onVideoAdFailedToLoad(error);
                    }
                }
            }
        });
    }

    @Override
    public final void onSuccess(Object obj) {
        // The cast runs on the calling thread, so a result that is not an atg throws here rather
        // than on the main thread.
        final atg videoAd = (atg) obj;
        mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                synchronized (lock) {
                    if (listener != null) {
                        listener.onVideoAdLoaded(videoAd);
                    }
                }
            }
        });
    }

    public final void cancelPendingCallbacks() {
        // A null token removes every pending callback and message on this handler.
        mainHandler.removeCallbacksAndMessages(null);
    }

    final void setListener(VideoAdLoader.OnVideoAdLoadedListener listener) {
        synchronized (lock) {
            this.listener = listener;
        }
    }
}
