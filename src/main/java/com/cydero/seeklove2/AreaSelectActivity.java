package com.cydero.seeklove2;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.cydero.seeklove2.bean.Area;
import com.cydero.seeklove2.fragment.AreaPickerFragment;

import java.util.HashMap;

/**
 * Picks a place in up to three steps (province, city, district), one AreaPickerFragment page per
 * step. The district ends the pick: it returns RESULT_OK with "addressInfo", a HashMap holding
 * provinceName, cityName and districtName. Back steps to the previous page.
 */
public class AreaSelectActivity extends BaseActivity implements AreaPickerFragment.OnAreaSelectedListener {

    private String provinceName;
    private String cityName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_area_select);
        pageName = "地区选择页";
        ((TextView) findViewById(R.id.header_tv_title)).setText("选择地区");
        findViewById(R.id.header_img_btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fl_area_container, AreaPickerFragment.newInstance("", 1)).commit();
        }
    }

    @Override
    public void onAreaSelected(Area area) {
        switch (area.getLevel()) {
            case 1:
                provinceName = area.getAreaName();
                cityName = area.getAreaName();
                showPage(AreaPickerFragment.newInstance(area.getAreaName(), 2));
                break;
            case 2:
                cityName = area.getAreaName();
                showPage(AreaPickerFragment.newInstance(area.getAreaName(), 3));
                break;
            default:
                HashMap<String, Object> addressInfo = new HashMap<>();
                addressInfo.put("provinceName", provinceName);
                addressInfo.put("cityName", cityName);
                addressInfo.put("districtName", area.getAreaName());
                Intent intent = new Intent();
                intent.putExtra("addressInfo", addressInfo);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }

    /** The page before is hidden, not destroyed, so stepping back shows it as it was. */
    private void showPage(Fragment page) {
        getSupportFragmentManager().beginTransaction()
                .hide(getSupportFragmentManager().findFragmentById(R.id.fl_area_container))
                .add(R.id.fl_area_container, page).addToBackStack(null).commit();
    }
}
