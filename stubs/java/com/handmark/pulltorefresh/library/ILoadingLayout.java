// Stand-in for the pull-to-refresh library's ILoadingLayout (Chris Banes' Android-PullToRefresh,
// com.handmark.pulltorefresh.library, not served by any registry): the labels and icon of the
// loading row shown while pulling and refreshing.
package com.handmark.pulltorefresh.library;

import android.graphics.drawable.Drawable;

/**
 * Lacks setLastUpdatedLabel and setTextTypeface.
 */
public interface ILoadingLayout {

    void setPullLabel(CharSequence pullLabel);

    void setRefreshingLabel(CharSequence refreshingLabel);

    void setReleaseLabel(CharSequence releaseLabel);

    void setLoadingDrawable(Drawable drawable);
}
