/*
 * Shows home-page users in grid cells, each with a photo, gender icon, nickname, age and VIP
 * badge. getView inflates a cell only when none is recycled, sizes its photo area as a square from
 * the screen width, and caches the child views in a HomeInsideViewHolder kept in the view's tag.
 * Each bind then fills those cached views from the UserHome at that position.
 */
package com.cydero.seeklove2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydero.seeklove2.R;
import com.cydero.seeklove2.bean.UserHome;
import com.cydero.seeklove2.util.ImageUtil;
import com.cydero.seeklove2.util.UiUtils;

import java.util.List;

/**
 * 首页内部适配器
 */
public class HomeInsideAdapter extends BaseAdapter {

    private Context context;
    private List<UserHome> homes;

    public HomeInsideAdapter(Context context, List<UserHome> homes) {
        this.context = context;
        this.homes = homes;
    }


    @Override
    public int getCount() {
        return homes.size();
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        HomeInsideViewHolder insideViewHolder;

        if (view == null) {
            insideViewHolder = new HomeInsideViewHolder();
            view = LayoutInflater.from(context)
                    .inflate(R.layout.fragment_home_inside_items, viewGroup, false);

            insideViewHolder.photoLayout = (RelativeLayout) view
                    .findViewById(R.id.rl__inside_user_photo_size);
            insideViewHolder.photoView = (ImageView) view.findViewById(R.id.home_inside_user_photo);
            insideViewHolder.genderView = (ImageView) view.findViewById(R.id.home_inside_user_gender);
            insideViewHolder.nickView = (TextView) view.findViewById(R.id.tv_user_name);
            insideViewHolder.ageView = (TextView) view.findViewById(R.id.tv_user_age);
            insideViewHolder.vipView = (ImageView) view.findViewById(R.id.home_inside_user_vip);

            // Sizing runs only for newly inflated cells, and recycled cells keep it. Width is half
            // the screen minus 6dp and height equals width. For example, on a 1080px-wide screen
            // where 6dp is 18px, width = 540 - 18 = 522 and height = 522.
            AbsListView.LayoutParams params = (AbsListView.LayoutParams) view.getLayoutParams();
            params.width = UiUtils.getScreenWidth(context) / 2 - UiUtils.dpToPx(6.0F);
            params.height = params.width;
            insideViewHolder.photoLayout.setLayoutParams(params);

            view.setTag(insideViewHolder);

        } else {
            insideViewHolder = (HomeInsideViewHolder) view.getTag();
        }

        if (homes.size() > 0) {
            UserHome home = homes.get(i);
            ImageUtil.displayImage(home.getHead_image(), insideViewHolder.photoView, R.drawable.img_head_loading);

            // Sex '1' shows the male icon; any other value, including null, shows the female icon.
            if ("1".equals(home.getSex())) {
                insideViewHolder.genderView.setImageResource(R.drawable.ic_home_male);
            } else {
                insideViewHolder.genderView.setImageResource(R.drawable.ic_home_female);
            }

            insideViewHolder.nickView.setText(home.getNickname());
            // Age is shown after a '| ' prefix, with no unit.
            insideViewHolder.ageView.setText("| " + home.getAge());

            // Only vip '0' hides the badge, and null or any other value shows it. INVISIBLE keeps
            // the badge's space, so the cell layout does not shift between rows.
            if ("0".equals(home.getVip())) {
                insideViewHolder.vipView.setVisibility(View.INVISIBLE);
            } else {
                insideViewHolder.vipView.setVisibility(View.VISIBLE);
            }

        }

        return view;
    }

    /**
     * Child views of one cell, looked up once at inflation and reused on every later bind.
     */
    static class HomeInsideViewHolder {
        public RelativeLayout photoLayout;
        public ImageView photoView;
        public ImageView genderView;
        public TextView nickView;
        public TextView ageView;
        public ImageView vipView;
    }

}
