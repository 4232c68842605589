/*
 * Holds a list of followed users along with helpers for showing them. In this class getView
 * returns null and setQuery does nothing. The status constants, context, items and loadPhoto are
 * protected, and FollowViewHolder is package-visible, so extending classes can use them to build
 * rows.
 */
package com.cydero.seeklove2.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydero.seeklove2.R;
import com.cydero.seeklove2.bean.FollowUser;
import com.cydero.seeklove2.util.ImageUtil;

import java.util.List;

public class FollowAdapter extends BaseAdapter {

    /**
     * These are compile-time String constants, which is what lets loadPhoto use them as switch
     * case labels.
     */
    protected final String statusDefault = "0";
    protected final String statusPhoto1 = "1";
    protected final String statusPhoto2 = "2";
    protected final String statusPhoto3 = "3";

    protected Context context;
    protected List<FollowUser> items;

    public FollowAdapter(Context context, List<FollowUser> items) {

        this.context = context;
        this.items = items;

    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself as an Integer, not the FollowUser; getUserId is what reaches
        // an item's data.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    /**
     * 加载相片，根据status选择提示图片.
     */
    protected void loadPhoto(ImageView photoView, String status, String url) {
        // Statuses "0", "1" and "2" pass an empty url with a fixed drawable, so the url is ignored
        // for them. "3" and any other value load the url with a loading drawable. A null status
        // throws NullPointerException from the String switch.
        switch (status) {
            case statusDefault:
                ImageUtil.displayImage("", photoView, R.drawable.ic_photo_default);
                break;
            case statusPhoto1:
                ImageUtil.displayImage("", photoView, R.drawable.ic_follow_photo_status_1);
                break;
            case statusPhoto2:
                ImageUtil.displayImage("", photoView, R.drawable.ic_follow_photo_status_2);
                break;
            default:
                ImageUtil.displayImage(url, photoView, R.drawable.ic_photo_loading);
        }
    }

    public void setQuery(String query) {

    }

    /**
     * Throws IndexOutOfBoundsException for a position outside items.
     */
    public String getUserId(int position) {
        return items.get(position).getId();
    }

    static class FollowViewHolder {
        public ImageView photoView;
        public TextView nameText;
        public TextView ageText;
        public TextView cityText;
        public TextView infoText;
        public TextView actionText;
    }
}
