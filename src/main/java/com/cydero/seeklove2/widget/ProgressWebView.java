/*
 * Wraps a WebView with a thin horizontal progress bar added as a child view, keeps link navigation
 * inside this view, and lets Back step through page history. ProgressChromeClient drives the bar's
 * visibility and value. onScrollChanged moves the bar to the current scroll offset so it stays at
 * the top of the visible area.
 */
package com.cydero.seeklove2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

import com.cydero.seeklove2.R;

public class ProgressWebView extends WebView implements View.OnKeyListener {
    private ProgressBar progressBar;

    public ProgressWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // 设置水平进度条属性
        AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(LayoutParams.MATCH_PARENT, 10, 0, 0);
        progressBar.setLayoutParams(lp);
        // 设定进度条颜色
        progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.progress_bar_states));
        addView(progressBar);

        this.setWebViewClient(new UrlLoadingClient());
        this.setWebChromeClient(new ProgressChromeClient());
        // 缩放操作
        getSettings().setSupportZoom(true);
        getSettings().setBuiltInZoomControls(true);
        // 后退网页由WebView来处理
        this.setOnKeyListener(this);
    }

    public class UrlLoadingClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loads the URL in this same view and returns true, so the navigation is not handed to
            // another app.
            view.loadUrl(url);
            return true;
        }
    }

    public class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // At 100 the bar is hidden; any lower value shows it again, so each new page load
            // brings it back.
            if (newProgress == 100) {
                progressBar.setVisibility(GONE);
            } else {
                if (progressBar.getVisibility() == GONE) {
                    progressBar.setVisibility(VISIBLE);
                }
                progressBar.setProgress(newProgress);
            }
            super.onProgressChanged(view, newProgress);
        }
    }

    //返回之前一个页面
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only ACTION_DOWN is consumed; the matching ACTION_UP returns false. With no history,
        // Back is left to the hosting screen.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK && canGoBack()) {//表示按返回键 时的操作
                goBack();   //后退
                return true;
            }
        }
        return false;    //未处理
    }

    //进度条移动
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) progressBar.getLayoutParams();
        // The scroll offsets become the bar's position, so it draws at the top of the visible area
        // instead of scrolling away with the page.
        params.x = l;
        params.y = t;
        progressBar.setLayoutParams(params);
        super.onScrollChanged(l, t, oldl, oldt);
    }
}
