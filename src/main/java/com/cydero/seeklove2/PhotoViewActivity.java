/*
 * Full-screen viewer for one chat image. The URL comes from the launching intent's "picUrl" extra
 * and is loaded into the large image view with an empty-photo placeholder; the header title is
 * hidden and its back button just finishes the activity.
 */
package com.cydero.seeklove2;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.cydero.seeklove2.util.ImageUtil;

public class PhotoViewActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_view);
        pageName = "聊天查看图片页";
        String picUrl = getIntent().getStringExtra("picUrl");
        findViewById(R.id.header_tv_title).setVisibility(View.GONE);
        findViewById(R.id.header_img_btn_back).setOnClickListener(this);
        ImageUtil.displayImage(picUrl, (ImageView) findViewById(R.id.img_big_photo),
                R.drawable.gallery_empty_photo);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.header_img_btn_back:
            finish();
            break;

        default:
            break;
        }
    }
}
