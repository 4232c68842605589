/*
 * Keeps one lazily created instance holding a bound ViewPager, its banner list and a useImageUrl
 * flag. Callers must run bindView, then initViews, then setImageBanners or setIdBanners, since
 * each step uses what the previous one stored. show installs a new BannerAdapter that reads the
 * shared banners and useImageUrl fields. Auto play is a Runnable on a main-looper Handler that
 * advances one page and reposts itself; release cancels it and drops the views and list.
 */
package com.cydero.seeklove2.util;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cydero.seeklove2.R;
import com.cydero.seeklove2.bean.Banner;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the home page banners in a ViewPager: server banners by image URL, local ones by drawable
 * id. Tapping a banner opens its link. Auto play moves to the next banner every few seconds and
 * wraps to the first.
 */
public class BannerManager {

    /**
     * Milliseconds between page turns, i.e. 4 seconds.
     */
    private static final long INTERVAL = 4000;
    private static BannerManager instance;

    /**
     * Tied to the main looper, so page turns touch the ViewPager on the UI thread whichever thread
     * calls setAutoPlay.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private View rootView;
    private ViewPager viewPager;
    /**
     * Starts as an empty list, not null, so getCount returns 0 before any banners are set.
     */
    private List<Banner> banners = new ArrayList<>();
    private boolean useImageUrl;

    private final Runnable nextPage = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling once released or when there are 0 or 1 banners; the modulo wraps,
            // e.g. with 3 banners 0, 1, 2, then back to 0.
            if (viewPager != null && banners.size() > 1) {
                viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % banners.size(), true);
                handler.postDelayed(this, INTERVAL);
            }
        }
    };

    public static BannerManager getInstance() {
        if (instance == null) {
            instance = new BannerManager();
        }
        return instance;
    }

    /**
     * Must come before initViews, which looks up the pager inside this view.
     */
    public BannerManager bindView(View rootView) {
        this.rootView = rootView;
        return this;
    }

    public BannerManager initViews(int viewPagerId) {
        // Fails if rootView is null or the id is not a ViewPager in it.
        viewPager = (ViewPager) rootView.findViewById(viewPagerId);
        return this;
    }

    public BannerManager setImageBanners(List<Banner> banners) {
        return show(banners, true);
    }

    public BannerManager setIdBanners(List<Banner> banners) {
        return show(banners, false);
    }

    private BannerManager show(List<Banner> banners, boolean useImageUrl) {
        // Keeps the caller's list itself, not a copy; viewPager must already be set by initViews.
        this.banners = banners;
        this.useImageUrl = useImageUrl;
        // A new adapter each time rebuilds every page from the current list and flag.
        viewPager.setAdapter(new BannerAdapter());
        return this;
    }

    public void setAutoPlay(boolean autoPlay) {
        // Any pending turn is removed first, so repeated calls never stack two timers.
        handler.removeCallbacks(nextPage);
        if (autoPlay) {
            handler.postDelayed(nextPage, INTERVAL);
        }
    }

    public void stopAutoPlay() {
        handler.removeCallbacks(nextPage);
    }

    /** Stops auto play and lets go of the bound views. */
    public void release() {
        // Pending turns are cancelled first; nextPage also checks viewPager for null.
        stopAutoPlay();
        if (viewPager != null) {
            // Detaching the adapter lets the pager destroy its pages before the references are
            // dropped.
            viewPager.setAdapter(null);
        }
        viewPager = null;
        rootView = null;
        // A fresh empty list rather than null keeps getCount at 0 after release.
        banners = new ArrayList<>();
    }

    private class BannerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return banners.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is its ImageView itself, as instantiateItem returns it.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final Banner banner = banners.get(position);
            ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // With URLs the image loads through ImageUtil with a loading placeholder; otherwise
            // banner.getId() is used as a drawable resource id.
            if (useImageUrl) {
                ImageUtil.displayImage(banner.getImage(), imageView, R.drawable.ic_photo_loading);
            } else {
                imageView.setImageResource(banner.getId());
            }
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null or empty link makes the tap do nothing.
                    if (TextUtils.isEmpty(banner.getLink())) {
                        return;
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(banner.getLink()));
                    // With no app to handle the URI, startActivity throws
                    // ActivityNotFoundException, which is caught so the tap does not crash.
                    try {
                        v.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            });
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the ImageView that instantiateItem added for this page.
            container.removeView((View) object);
        }
    }
}
