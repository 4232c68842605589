/*
 * The constructor parses the region string once into two parallel lists, where index i of cities
 * holds the cities of province i. onCreate seeds both wheels from the label, so setLabel must be
 * called before the dialog is shown. Moving the province wheel refills the city wheel through
 * showCities. Confirm reads both wheel values back through that shared index, cancel reports false
 * with empty strings, and both need setListener to have been called.
 */
package com.cydero.seeklove2.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.cydero.seeklove2.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Province and city picker over R.string.cities ("省:市1|市2,省2:…,"). It starts on the label's
 * "province|city" text and reports the chosen pair, "不限" included, through OnSelectListener.
 */
public class AreaPickerDialog extends Dialog implements View.OnClickListener {

    private TextView label;
    private OnSelectListener listener;
    private QNumberPicker provincePicker, cityPicker;
    private List<String> provinces = new ArrayList<>();
    private List<String[]> cities = new ArrayList<>();

    public AreaPickerDialog(Context context) {
        super(context);
        for (String entry : context.getResources().getString(R.string.cities).split(",")) {
            String[] parts = entry.split(":");
            // Entries without exactly one colon split into two parts are skipped, such as the
            // empty piece after a trailing comma.
            if (parts.length == 2) {
                provinces.add(parts[0]);
                cities.add(parts[1].split("\\|"));
            }
        }
    }

    public void setLabel(TextView label) {
        this.label = label;
    }

    public void setListener(OnSelectListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_linkage);
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * .8);
        window.setAttributes(lp);

        ((TextView) findViewById(R.id.dialog_title)).setText("选择地区");
        provincePicker = (QNumberPicker) findViewById(R.id.picker_province);
        cityPicker = (QNumberPicker) findViewById(R.id.picker_city);
        ((Button) findViewById(R.id.dialog_confirm)).setOnClickListener(this);
        ((Button) findViewById(R.id.dialog_cancel)).setOnClickListener(this);

        // A label "A|B" gives province A and city B. A province name not in the list makes indexOf
        // return -1, which is raised to 0 so the first province shows.
        String[] current = label.getText().toString().split("\\|");
        int province = Math.max(provinces.indexOf(current[0]), 0);
        provincePicker.setMinValue(0);
        provincePicker.setMaxValue(provinces.size() - 1);
        provincePicker.setDisplayedValues(provinces.toArray(new String[provinces.size()]));
        provincePicker.setValue(province);
        provincePicker.setWrapSelectorWheel(false);
        provincePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        provincePicker.setNumberPickerDividerColor(provincePicker);
        cityPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        cityPicker.setNumberPickerDividerColor(cityPicker);
        // A label with no "|" passes "", which matches no city, so the first city is selected.
        showCities(province, current.length > 1 ? current[1] : "");

        provincePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Switching province always starts the city wheel at its first entry.
                showCities(newVal, "");
            }
        });
    }

    private void showCities(int province, String selected) {
        String[] names = cities.get(province);
        int index = 0;
        // If a name appears more than once the last match wins; no match leaves index 0.
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(selected)) {
                index = i;
            }
        }
        // The old values must go before the range shrinks below their length.
        cityPicker.setDisplayedValues(null);
        cityPicker.setMinValue(0);
        // 0 is valid for any city list, so the value is parked there before the maximum changes.
        cityPicker.setValue(0);
        cityPicker.setMaxValue(names.length - 1);
        cityPicker.setDisplayedValues(names);
        cityPicker.setValue(index);
        cityPicker.setWrapSelectorWheel(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_confirm:
                // The city index comes from the wheel that showCities filled for the current
                // province, so it falls inside that province's array.
                listener.onResult(true, provinces.get(provincePicker.getValue()),
                        cities.get(provincePicker.getValue())[cityPicker.getValue()]);
                dismiss();
                break;
            case R.id.dialog_cancel:
                listener.onResult(false, "", "");
                dismiss();
                break;
        }
    }

    public interface OnSelectListener {
        void onResult(boolean success, String province, String city);
    }
}
