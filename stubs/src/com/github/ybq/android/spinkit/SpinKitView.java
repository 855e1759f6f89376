// Stand-in for Android-SpinKit's SpinKitView, which no registry serves here: a plain indeterminate
// ProgressBar, usable in XML layouts.
package com.github.ybq.android.spinkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class SpinKitView extends ProgressBar {
    public SpinKitView(Context context) {
        this(context, null);
    }

    /**
     * SpinKit_Style is ignored here, unlike the library.
     */
    public SpinKitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }
}
