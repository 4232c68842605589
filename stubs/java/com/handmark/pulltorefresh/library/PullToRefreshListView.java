// Stand-in for the pull-to-refresh library's PullToRefreshListView (Chris Banes' Android-PullToRefresh,
// not served by any registry). Like the original, the list holds the pull-down loading row as its one
// header row, so item positions start at 1.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        return new ListView(context, attrs);
    }

    @Override
    protected void addHeaderLayout(View header) {
        // The row itself stays in the list; only the loading layout inside it is shown or hidden.
        FrameLayout row = new FrameLayout(getContext());
        row.addView(header, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getRefreshableView().addHeaderView(row, null, false);
    }
}
