/*
 * Fills a LinearLayout with one inflated avatar item per NearbyUser and tracks which items look
 * selected. bindUsers rebuilds the row, tagging each item view with its position and each head
 * ImageView with a TypeEnum. A tap reports that position to the SelectListener, and the caller
 * then drives the visuals through setItemSelected, which toggles the overlay views and the tag
 * that isItemSelected reads back. Selection state lives only in those view tags, reached by index
 * through itemViews.
 */
package com.cydero.seeklove2.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cj.xinhai.show.pay.common.PayEventReporter;
import com.cydero.seeklove2.R;
import com.cydero.seeklove2.application.LokApp;
import com.cydero.seeklove2.bean.NearbyUser;
import com.cydero.seeklove2.util.ImageUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 约会对象头像Holder
 *
 */
public class DateObjectHolder {
    private Context context;
    private LinearLayout container;
    private List<View> itemViews;
    private List<NearbyUser> users;

    private SelectListener listener;

    /**
     * A constant is stored as the head ImageView's tag; isItemSelected compares it by identity,
     * which works because each enum constant is a single instance.
     */
    public enum TypeEnum {NORMAL, SELECTED}

    private DateObjectHolder() {
    }

    /**
     * 选中头像接口
     */
    public interface SelectListener {
        public void onItemSelected(boolean isSelected, int position);
    }

    public DateObjectHolder(Context context, LinearLayout layout) {
        this.context = context;
        this.container = layout;
        itemViews = new ArrayList<View>();
        users = new ArrayList<NearbyUser>();
    }

    public void setSelectListener(SelectListener listener) {
        this.listener = listener;
    }

    public void bindUsers(List<NearbyUser> list) {
        // Clearing old items first makes positions restart at 0, so indexes into itemViews match
        // the order of children in container.
        if (itemViews.size() > 0) {
            itemViews.clear();
            container.removeAllViews();
        }
        for (int i = 0, len = list.size(); i < len; i++) {
            View v = LayoutInflater.from(context).inflate(R.layout.activity_publishing_center_item, null);
            // The position tag is read back by itemClickListener and is the same index used with
            // itemViews and the bound list.
            v.setTag(i);
            ImageView img = (ImageView) v.findViewById(R.id.img_date_obj);
            img.setTag(TypeEnum.NORMAL);
            ImageUtil.displayImageWithDisplayer(list.get(i).getHead_image(), img, R.drawable.ic_head_loading);
            v.setOnClickListener(itemClickListener);
            container.addView(v);
            itemViews.add(v);
        }
    }

    /**
     * One listener is shared by every item. It reads the position from the tapped view's tag and
     * always reports isSelected as true, so any toggling is left to the listener, which can query
     * isItemSelected. The event is logged only when a listener is set.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            int index = (Integer) v.getTag();
            if (listener != null) {
                listener.onItemSelected(true, index);
                PayEventReporter.logEvent(LokApp.getInstance(), "DateObjectHolder_selected", "约会选中头像");
            }
        }
    };

    /**
     * The index must lie within the last list passed to bindUsers, otherwise itemViews.get throws
     * IndexOutOfBoundsException. Deselecting uses INVISIBLE rather than GONE, so the overlays keep
     * their layout space.
     */
    public void setItemSelected(boolean isSelected, int index) {
        if (isSelected) {
            View rootView = itemViews.get(index);
            View selectBg = rootView.findViewById(R.id.view_select_bg);
            ImageView selectIcon = (ImageView) rootView.findViewById(R.id.img_selected);
            ImageView head = (ImageView) rootView.findViewById(R.id.img_date_obj);
            selectBg.setVisibility(View.VISIBLE);
            selectIcon.setVisibility(View.VISIBLE);
            head.setTag(TypeEnum.SELECTED);
        } else {
            View rootView = itemViews.get(index);
            View selectBg = rootView.findViewById(R.id.view_select_bg);
            ImageView selectIcon = (ImageView) rootView.findViewById(R.id.img_selected);
            ImageView head = (ImageView) rootView.findViewById(R.id.img_date_obj);
            selectBg.setVisibility(View.INVISIBLE);
            selectIcon.setVisibility(View.INVISIBLE);
            head.setTag(TypeEnum.NORMAL);
        }
    }

    /**
     * Reads the tag written by bindUsers or setItemSelected, so a freshly bound item reports
     * false.
     */
    public boolean isItemSelected(int index) {
        View rootView = itemViews.get(index);
        ImageView head = (ImageView) rootView.findViewById(R.id.img_date_obj);
        return head.getTag() == TypeEnum.SELECTED;
    }

}
