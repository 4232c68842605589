/*
 * Shows robot album thumbnails in a grid sized for three cells per screen width, drawing each
 * thumbnail scaled and blurred through ImageUtil. Cell sizes are set once when a cell is first
 * inflated, and then reused through the view holder.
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
import com.cydero.seeklove2.bean.AlbumRobot;
import com.cydero.seeklove2.util.ImageUtil;
import com.cydero.seeklove2.util.UiUtils;

import java.util.List;

/**
 * 机器人相册adapter
 */
public class AlbumRobotAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<AlbumRobot> robots;

    public AlbumRobotAdapter(Context context, List<AlbumRobot> robots) {

        // Only the application context is kept, through the inflater. That same context feeds the
        // screen-width lookups below.
        this.inflater = LayoutInflater.from(context.getApplicationContext());
        this.robots = robots;
    }

    @Override
    public int getCount() {
        return robots.size();
    }

    @Override
    public Object getItem(int position) {
        return robots.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AlbumRobotViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new AlbumRobotViewHolder();
            convertView = inflater.inflate(R.layout.activity_robot_album_items, parent, false);
            viewHolder.sizeLayout = (RelativeLayout) convertView.findViewById(R.id.rl_album_size);
            viewHolder.pictureView = (ImageView) convertView.findViewById(R.id.robot_img);
            // Relies on the cell carrying AbsListView.LayoutParams, which inflating into an
            // AbsListView parent with attachToRoot false produces. The same params object is then
            // applied to the inner sizing layout.
            AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) convertView.getLayoutParams();
            // Width is a third of the screen minus 8 px, and height is a full third. On a 1080 px
            // wide screen, each cell is 352 by 360.
            int itemWidth = UiUtils.getScreenWidth(inflater.getContext()) / 3 - 8;
            int itemHeight = UiUtils.getScreenWidth(inflater.getContext()) / 3;
            layoutParams.width = itemWidth;
            layoutParams.height = itemHeight;
            viewHolder.sizeLayout.setLayoutParams(layoutParams);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (AlbumRobotViewHolder) convertView.getTag();
        }
        // The image is rebound on every call, including for reused views, so the picture always
        // matches the current position.
        if (getCount() > 0) {
            ImageUtil.displayScaledBlurredImage(robots.get(position).getThumb(), viewHolder.pictureView,
                    5, 0);
        }
        return convertView;
    }

    private class AlbumRobotViewHolder {
        public RelativeLayout sizeLayout;
        public ImageView pictureView;
    }
}
