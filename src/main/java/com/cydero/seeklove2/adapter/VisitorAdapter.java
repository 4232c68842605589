/*
 * Shows visitors as square photo cells, one cell per entry of the visitors list. getView inflates
 * a cell only when no view is recycled. It sizes the cell's photo container from the screen width
 * and caches the views and the session user's VIP type in a holder, and each bind then loads the
 * photo. When that VIP type is 0, every cell except the first shows a lock icon. getUserId maps a
 * position to that visitor's id.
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

import com.cydero.seeklove2.R;
import com.cydero.seeklove2.UserSessionManager;
import com.cydero.seeklove2.bean.VisitorUser;
import com.cydero.seeklove2.util.ImageUtil;
import com.cydero.seeklove2.util.UiUtils;

import java.util.List;

/**
 * 访客列表 Adapter
 */
public class VisitorAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * Kept by reference, so getCount and getView read the caller's list live.
     */
    private List<VisitorUser> visitors;

    public VisitorAdapter(Context context, List<VisitorUser> visitors) {
        inflater = LayoutInflater.from(context);
        this.visitors = visitors;
    }

    @Override
    public int getCount() {
        return visitors.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VisitorViewHolder holder;
        if (convertView == null) {
            holder = new VisitorViewHolder();
            convertView = inflater.inflate(R.layout.activity_about_visitor_item, parent, false);
            holder.photoContainer = (RelativeLayout) convertView.findViewById(R.id.rl_photo_size);
            holder.photo = (ImageView) convertView.findViewById(R.id.img_visitor_photo);
            holder.lockIcon = (ImageView) convertView.findViewById(R.id.img_visitor_lock);
            //设置参数
            holder.vipType = UserSessionManager.getInstance().getUser().getVipType();
            AbsListView.LayoutParams parames = (AbsListView.LayoutParams)  convertView.getLayoutParams();
            // Width and height are each a quarter of the screen width minus 6 pixels; on a
            // 1080-pixel-wide screen that is 1080/4 - 6 = 264.
            parames.width = UiUtils.getScreenWidth(convertView.getContext()) / 4 - 6;
            parames.height = UiUtils.getScreenWidth(convertView.getContext()) / 4 - 6;
            holder.photoContainer.setLayoutParams(parames);
            // The lock starts hidden, and only the VIP-type check below can show it.
            holder.lockIcon.setVisibility(View.GONE);
            convertView.setTag(holder);
        } else {
            holder = (VisitorViewHolder) convertView.getTag();
        }
        ImageUtil.displayImage(visitors.get(position).getHead_image(), holder.photo, R.drawable.ic_photo_loading);
        // For type 0 the lock shows at every position except 0, which also covers a recycled cell
        // landing at position 0. For any other type it stays hidden, as set when the cell was
        // created.
        if(holder.vipType == 0){
            holder.lockIcon.setVisibility(View.VISIBLE);
            //如果是第一个
            if(position == 0){
                holder.lockIcon.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    public String getUserId(int postion) {
        // Throws IndexOutOfBoundsException for a position outside the list.
        return visitors.get(postion).getId();
    }

    static class VisitorViewHolder {
        public RelativeLayout photoContainer;
        public ImageView photo;
        public ImageView lockIcon;
        private int vipType;
    }
}
