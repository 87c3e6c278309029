// Stand-in for com.wang.avi's AVLoadingIndicatorView (not served by Maven Central): a loading view, here the
// platform's indeterminate spinner. The app only inflates it and sets its visibility.
package com.wang.avi;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Draws the platform's spinner, not the library's own indicator animations.
 */
public class AVLoadingIndicatorView extends ProgressBar {

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
