// Stand-in for the pull-to-refresh library's PullToRefreshBase (Chris Banes' Android-PullToRefresh,
// com.handmark.pulltorefresh.library, not served by any registry), with the two members this app's
// copy added (autoRefresh, getFooterSizeAgain). It shows its list or grid, fires its listener when
// the view is pulled down at its top or up at its end past the loading row's height, or on
// autoRefresh(), and ends the refresh on onRefreshComplete().
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends AbsListView> extends LinearLayout {

    /**
     * The library's Mode also has PULL_FROM_END and MANUAL_REFRESH_ONLY, which this stub lacks.
     */
    public enum Mode {
        DISABLED, PULL_FROM_START, BOTH
    }

    public interface OnRefreshListener<V extends AbsListView> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnRefreshListener2<V extends AbsListView> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T refreshableView;
    private final FrameLayout wrapper;
    private final LoadingLayout headerLayout;
    private final LoadingLayout footerLayout;
    private final int touchSlop;
    private final int loadingHeight;
    /**
     * Starts at BOTH here, whereas the library defaults to PULL_FROM_START.
     */
    private Mode mode = Mode.BOTH;
    private OnRefreshListener<T> onRefreshListener;
    private OnRefreshListener2<T> onRefreshListener2;
    private View emptyView;
    private boolean refreshing;
    private float downY;
    /** The layout being pulled out: headerLayout, footerLayout, or null when not pulling. */
    private LoadingLayout pulled;

    /**
     * The library reads its pull settings, the mode among them, from these attributes; the stub
     * reads none, and attrs reach only the list or grid it creates.
     */
    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        loadingHeight = (int) (60 * context.getResources().getDisplayMetrics().density);

        refreshableView = createRefreshableView(context, attrs);
        refreshableView.setId(View.NO_ID);
        headerLayout = new LoadingLayout(context, "下拉刷新", "正在刷新…", "松开刷新");
        footerLayout = new LoadingLayout(context, "上拉加载更多", "正在加载…", "松开加载");
        wrapper = new FrameLayout(context);
        wrapper.addView(refreshableView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(wrapper, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        addHeaderLayout(headerLayout);
        addView(footerLayout, ViewGroup.LayoutParams.MATCH_PARENT, loadingHeight);
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** Places the pull-down loading row; by default above the refreshable view. */
    protected void addHeaderLayout(View header) {
        addView(header, 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, loadingHeight));
    }

    public T getRefreshableView() {
        return refreshableView;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    /**
     * The library clears the OnRefreshListener2 when this is set, and the other setter likewise
     * clears this one; here each setter keeps the other listener.
     */
    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        onRefreshListener2 = listener;
    }

    public void setAdapter(ListAdapter adapter) {
        refreshableView.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        refreshableView.setOnItemClickListener(listener);
    }

    /** Shows the view in place of the list while the list is empty; it is moved here from any parent. */
    public void setEmptyView(View view) {
        if (emptyView != null) {
            wrapper.removeView(emptyView);
        }
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        wrapper.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        refreshableView.setEmptyView(view);
        emptyView = view;
    }

    public ILoadingLayout getLoadingLayoutProxy(final boolean includeStart, final boolean includeEnd) {
        return new ILoadingLayout() {
            @Override
            public void setPullLabel(CharSequence label) {
                for (LoadingLayout layout : layouts()) {
                    layout.pullLabel = label;
                }
            }

            @Override
            public void setRefreshingLabel(CharSequence label) {
                for (LoadingLayout layout : layouts()) {
                    layout.refreshingLabel = label;
                }
            }

            @Override
            public void setReleaseLabel(CharSequence label) {
                for (LoadingLayout layout : layouts()) {
                    layout.releaseLabel = label;
                }
            }

            @Override
            public void setLoadingDrawable(Drawable drawable) {
                for (LoadingLayout layout : layouts()) {
                    layout.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                }
            }

            private LoadingLayout[] layouts() {
                if (includeStart && includeEnd) {
                    return new LoadingLayout[] { headerLayout, footerLayout };
                }
                return includeStart ? new LoadingLayout[] { headerLayout }
                        : includeEnd ? new LoadingLayout[] { footerLayout } : new LoadingLayout[0];
            }
        };
    }

    /** Starts a pull-down refresh as if the user had pulled, once the view is attached. */
    public void autoRefresh() {
        post(new Runnable() {
            @Override
            public void run() {
                if (!refreshing) {
                    startRefresh(headerLayout);
                }
            }
        });
    }

    /**
     * Hides both rows at once, even when no refresh is running, whereas the library scrolls back
     * smoothly and only resets while refreshing.
     */
    public void onRefreshComplete() {
        refreshing = false;
        pulled = null;
        headerLayout.setVisibility(View.GONE);
        footerLayout.setVisibility(View.GONE);
    }

    /** Height of the pull-up loading row, by which callers scroll the new page into view. */
    public int getFooterSizeAgain() {
        return loadingHeight;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mode == Mode.DISABLED || refreshing) {
            return false;
        }
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            pulled = null;
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            pulled = pullTarget(ev.getY() - downY);
        }
        return pulled != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mode == Mode.DISABLED || refreshing) {
            return false;
        }
        float dy = ev.getY() - downY;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pulled = null;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pulled == null) {
                    pulled = pullTarget(dy);
                }
                if (pulled != null) {
                    int distance = (int) Math.abs(dy) / 2;
                    pulled.setText(distance >= loadingHeight ? pulled.releaseLabel : pulled.pullLabel);
                    showLayout(pulled, Math.max(distance, 1));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pulled != null && Math.abs(dy) / 2 >= loadingHeight) {
                    startRefresh(pulled);
                } else {
                    onRefreshComplete();
                }
                return true;
        }
        return false;
    }

    private LoadingLayout pullTarget(float dy) {
        int count = refreshableView.getCount();
        if (dy > touchSlop) {
            View first = refreshableView.getChildAt(0);
            if (count == 0 || first == null || refreshableView.getFirstVisiblePosition() == 0
                    && first.getTop() >= refreshableView.getPaddingTop()) {
                return headerLayout;
            }
        } else if (dy < -touchSlop && mode == Mode.BOTH) {
            View last = refreshableView.getChildAt(refreshableView.getChildCount() - 1);
            if (count == 0 || last == null || refreshableView.getLastVisiblePosition() == count - 1
                    && last.getBottom() <= refreshableView.getHeight() - refreshableView.getPaddingBottom()) {
                return footerLayout;
            }
        }
        return null;
    }

    private void startRefresh(LoadingLayout layout) {
        refreshing = true;
        pulled = null;
        layout.setText(layout.refreshingLabel);
        showLayout(layout, loadingHeight);
        boolean fromStart = layout == headerLayout;
        // With both listeners set, both fire here, whereas the library calls OnRefreshListener2
        // only when no OnRefreshListener is set.
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh(this);
        }
        if (onRefreshListener2 != null) {
            if (fromStart) {
                onRefreshListener2.onPullDownToRefresh(this);
            } else {
                onRefreshListener2.onPullUpToRefresh(this);
            }
        }
    }

    private void showLayout(LoadingLayout layout, int height) {
        ViewGroup.LayoutParams lp = layout.getLayoutParams();
        lp.height = height;
        layout.setLayoutParams(lp);
        layout.setVisibility(View.VISIBLE);
    }

    /** The loading row: one line of text with an optional icon. */
    static class LoadingLayout extends TextView {
        CharSequence pullLabel, refreshingLabel, releaseLabel;

        LoadingLayout(Context context, CharSequence pull, CharSequence refreshing, CharSequence release) {
            super(context);
            pullLabel = pull;
            refreshingLabel = refreshing;
            releaseLabel = release;
            setGravity(Gravity.CENTER);
            setVisibility(View.GONE);
        }
    }
}
