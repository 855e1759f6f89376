/*
 * Makes android.app.wallpaper.WallpaperDescription loadable on the test classpath; its single
 * method returns a new, empty crop-hint array on every call, never a shared one.
 */
package android.app.wallpaper;

import android.graphics.Rect;
import android.util.SparseArray;

/**
 * Robolectric 4.18.1's ShadowWallpaperManager names this API 36 class in its method signatures,
 * and the SDK 35 android-all jar lacks it, so WallpaperManager could not load under the tests
 * (NoClassDefFoundError). This empty stand-in lets the shadow load; nothing here uses it.
 */
public final class WallpaperDescription {
    public SparseArray<Rect> getCropHints() {
        return new SparseArray<>();
    }
}
