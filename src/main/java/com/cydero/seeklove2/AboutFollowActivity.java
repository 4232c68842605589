package com.cydero.seeklove2;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.cydero.seeklove2.adapter.FragmentListPagerAdapter;
import com.cydero.seeklove2.fragment.FansFragment;
import com.cydero.seeklove2.fragment.IdolsFragment;
import com.cydero.seeklove2.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The two follow lists as swipeable pages: page 0 who follows me (FansFragment), page 1 whom I
 * follow (IdolsFragment). The lists open profiles with Fragment.startActivityForResult, and
 * FragmentActivity hands those results back to the fragment that asked.
 */
public class AboutFollowActivity extends BaseActivity implements View.OnClickListener {

    private ViewPager viewPager;
    private TextView fansTab, idolsTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_follow);
        pageName = "关注页";
        ((TextView) findViewById(R.id.header_tv_title)).setText("关注");
        findViewById(R.id.header_img_btn_back).setOnClickListener(this);
        fansTab = (TextView) findViewById(R.id.tv_follow_fans);
        idolsTab = (TextView) findViewById(R.id.tv_follow_idols);
        fansTab.setOnClickListener(this);
        idolsTab.setOnClickListener(this);

        List<Fragment> fragments = new ArrayList<>();
        fragments.add(new FansFragment());
        fragments.add(new IdolsFragment());
        viewPager = (ViewPager) findViewById(R.id.vp_follow);
        viewPager.setAdapter(new FragmentListPagerAdapter(getSupportFragmentManager(), fragments));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        selectTab(0);
    }

    private void selectTab(int index) {
        int selected = UiUtils.getColor(R.color.theme_color, this);
        fansTab.setTextColor(index == 0 ? selected : Color.parseColor("#626262"));
        idolsTab.setTextColor(index == 1 ? selected : Color.parseColor("#626262"));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_img_btn_back:
                finish();
                break;
            case R.id.tv_follow_fans:
                viewPager.setCurrentItem(0);
                break;
            case R.id.tv_follow_idols:
                viewPager.setCurrentItem(1);
                break;
        }
    }
}
