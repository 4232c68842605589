/*
 * Shows a swipeable gallery of album photos. instantiateItem inflates one zoom-image page per
 * position, loads that AlbumUser's path into it with a placeholder, and adds it to the container;
 * destroyItem removes it again. The page view itself is the key object, so isViewFromObject
 * compares identity. Returning POSITION_NONE from getItemPosition makes notifyDataSetChanged
 * rebuild every page after the list changes.
 */
package com.cydero.seeklove2.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cydero.seeklove2.R;
import com.cydero.seeklove2.bean.AlbumUser;
import com.cydero.seeklove2.util.ImageUtil;

import java.util.List;

/**
 * 相册ViewPager适配器
 */

public class AlbumPagerAdapter extends PagerAdapter {

    private Context context;
    private List<AlbumUser> albums;

    public AlbumPagerAdapter(Context context, List<AlbumUser> albums) {
        this.context = context;
        this.albums = albums;
    }

    @Override
    public int getCount() {
        return albums.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // Inflated with attachToRoot false because the page is added to the container explicitly
        // below, and that same view is returned as the page's key.
        View view = LayoutInflater.from(context).inflate(R.layout.zoom_image_layout, container, false);
        ImageView imageView = (ImageView) view.findViewById(R.id.zoom_image_view);
        String url = albums.get(position).getPath();
        ImageUtil.displayImageDirect(url, imageView, R.drawable.gallery_empty_photo);

        container.addView(view);
        return view;
    }

    @Override
    public int getItemPosition(Object object) {
        // 始终返回POSITION_NONE，刷新时重建所有页面
        return albums.size() >= 0 ? POSITION_NONE : super.getItemPosition(object);
    }

}
