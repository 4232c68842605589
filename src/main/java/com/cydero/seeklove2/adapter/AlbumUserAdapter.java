/*
 * Shows the user's own album as a grid of square cells, four per screen width. Position 0 is a
 * fixed add-photo tile with no status label, and its item data is never displayed. Every other
 * position loads its thumbnail and shows a review-status label looked up from the item's numeric
 * status. Cell sizes are fixed when a cell is first inflated and reused through the holder.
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
import com.cydero.seeklove2.bean.AlbumUser;
import com.cydero.seeklove2.util.ImageUtil;
import com.cydero.seeklove2.util.UiUtils;

import java.util.List;

/**
 * 个人相册adapter
 */
public class AlbumUserAdapter extends BaseAdapter {

    private List<AlbumUser> users;
    private Context context;

    /**
     * The array is indexed directly by the parsed status: "1" shows 审核中, "2" shows 审核不通过 and "3"
     * shows 审核通过, while index 0 is a placeholder. A non-numeric status throws
     * NumberFormatException, and a value above 3 throws ArrayIndexOutOfBoundsException.
     */
    private final String[] statusNames = new String[]{"站位符", "审核中", "审核不通过", "审核通过"};

    public AlbumUserAdapter(Context context, List<AlbumUser> users) {

        this.context = context;
        this.users = users;
    }


    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AlbumUserViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new AlbumUserViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.activity_album_item, parent, false);
            viewHolder.sizeLayout = (RelativeLayout) convertView.findViewById(R.id.rl_album_size);
            viewHolder.pictureView = (ImageView) convertView.findViewById(R.id.img_album_item_pic);
            viewHolder.statusText = (TextView) convertView.findViewById(R.id.tv_album_item_status);
            // set cell height and width
            AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) convertView.getLayoutParams();
            // Both sides are a quarter of the screen minus 9 px, which is 261 px on a 1080 px wide
            // screen.
            layoutParams.width = UiUtils.getScreenWidth(context) / 4 - 9;
            layoutParams.height = UiUtils.getScreenWidth(context) / 4 - 9;
            viewHolder.sizeLayout.setLayoutParams(layoutParams);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (AlbumUserViewHolder) convertView.getTag();
        }
        // Visibility is reset first because a recycled view may come from position 0, where the
        // label was hidden.
        viewHolder.statusText.setVisibility(View.VISIBLE);
        if (position == 0) {
            // Only the add icon is shown here. The entry stored at position 0 is never read for
            // display.
            viewHolder.pictureView.setImageResource(R.drawable.ic_album_add);
            viewHolder.statusText.setVisibility(View.GONE);
        } else {
            ImageUtil.displayImage(users.get(position).getThumb(), viewHolder.pictureView,
                    R.drawable.ic_album_default_small);
            viewHolder.statusText.setText(statusNames[Integer.parseInt(users.get(position).getStatus())]);
        }
        return convertView;
    }

    static class AlbumUserViewHolder {
        public RelativeLayout sizeLayout;
        public ImageView pictureView;
        public TextView statusText;
    }
}
