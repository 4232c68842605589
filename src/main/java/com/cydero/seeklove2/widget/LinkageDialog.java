/*
 * A two-column range picker. The first column lists every entry of one array, and the second lists
 * "不限" followed by every entry after the first column's choice, so the pair reads as a lower and
 * an upper bound. Callers set the target label, the title and the array before show. onCreate
 * parses the label's current text to preselect both columns, builds both pickers, and re-derives
 * the second column whenever the first one changes. Confirm passes the two chosen strings to the
 * listener and cancel passes false with empty strings; the dialog never writes the label itself.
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

public class LinkageDialog extends Dialog implements View.OnClickListener {

    private TextView targetLabel;
    private OnLinkageSelectedListener listener;
    private QNumberPicker provincePicker, cityPicker;
    private Button confirmButton, cancelButton;
    private String hint, titleText;
    private String[] provinces, cities;

    public void setListener(OnLinkageSelectedListener listener) {
        this.listener = listener;
    }

    public LinkageDialog(Context context) {
        super(context);
    }

    public void setTargetLabel(TextView targetLabel) {
        this.targetLabel = targetLabel;
    }

    public void setTitleText(String title) {
        this.titleText = title;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    /**
     * Both columns start from the same array. The second column is replaced by updateCities or by
     * the value-change listener once a first-column index is known.
     */
    public void setProvinces(String[] datas) {
        this.provinces = datas;
        this.cities = datas;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_linkage);

        initViews();
        adjustWindowWidth();
    }

    private void initViews() {
        provincePicker = (QNumberPicker) findViewById(R.id.picker_province);
        cityPicker = (QNumberPicker) findViewById(R.id.picker_city);
        confirmButton = (Button) findViewById(R.id.dialog_confirm);
        cancelButton = (Button) findViewById(R.id.dialog_cancel);

        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        ((TextView) findViewById(R.id.dialog_title)).setText(titleText);

        // Needs targetLabel, titleText and a non-empty provinces array to be set before the dialog
        // is first shown; a zero-length array would give a max value of -1.
        int[] pickerValues = parseSelection();
        provincePicker.setMinValue(0);
        provincePicker.setMaxValue(provinces.length - 1);
        provincePicker.setValue(pickerValues[0]);
        provincePicker.setWrapSelectorWheel(false);
        provincePicker.setDisplayedValues(provinces);
        provincePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        provincePicker.setClickable(false);
        provincePicker.setNumberPickerDividerColor(provincePicker);

        cityPicker.setMinValue(0);
        cityPicker.setMaxValue(cities.length - 1);
        cityPicker.setValue(pickerValues[1]);
        cityPicker.setWrapSelectorWheel(false);
        cityPicker.setDisplayedValues(cities);
        cityPicker.setDescendantFocusability(QNumberPicker.FOCUS_BLOCK_DESCENDANTS);

        cityPicker.setNumberPickerDividerColor(cityPicker);

        provincePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // The second column offers "no limit" plus every entry after the selected one
                int dstLength = provinces.length - picker.getValue();
                // For example, with 5 entries and newVal 2, dstLength is 3 and cities becomes
                // {"不限", provinces[3], provinces[4]}.
                cities = new String[dstLength];
                cities[0] = "不限";
                for (int i = 1; i < dstLength; i++) {
                    cities[i] = provinces[i+newVal];
                }
                // Displayed values are cleared before the range changes, because NumberPicker
                // checks the displayed array's length against the min/max range. Resetting the
                // value to 0 selects "不限".
                cityPicker.setDisplayedValues(null);
                cityPicker.setMinValue(0);
                cityPicker.setValue(0);
                cityPicker.setMaxValue(dstLength - 1);
                cityPicker.setWrapSelectorWheel(false);
                cityPicker.setDisplayedValues(cities);
            }
        });
    }

    private void adjustWindowWidth() {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * .8);
        window.setAttributes(lp);
    }

    /**
     * Maps the label text back to picker indices. Text containing "不限" leaves both indices at 0.
     * Text of the form "X以上" selects X in the first column. For "X以下", X's first-column index is
     * stored as the second value. Any other text is split on "~" into A and B: A is selected in
     * the first column, then B is looked up in the second column derived from A. Names that match
     * nothing fall back to index 0.
     */
    private int[] parseSelection() {
        int[] result = {0, 0};
        String regionText = targetLabel.getText().toString();
        if (regionText.contains("不限")) {
            return result;
        }
        if (regionText.contains("以上")) {
            result[0] = findProvinceIndex(regionText.substring(0, regionText.indexOf("以上")));
            // The second column must be rebuilt here, before onCreate sets the city picker's range
            // and values, so the picker matches the selected first entry.
            updateCities(result[0]);
        } else if (regionText.contains("以下")) {
            result[1] = findProvinceIndex(regionText.substring(0, regionText.indexOf("以下")));
        } else {
            String[] segments = regionText.split("~");
            result[0] = findProvinceIndex(segments[0]);
            // The order matters: updateCities must run before findCityIndex, so that B is searched
            // in the column derived from A and not in the full array.
            updateCities(result[0]);
            result[1] = findCityIndex(segments[1]);
        }

        return result;
    }

    private void updateCities(int provinceIndex) {
        // This uses the same derivation as the value-change listener. For example, provinceIndex 0
        // with 5 entries gives "不限" followed by provinces[1] through provinces[4].
        int city_length = provinces.length - provinceIndex;
        String[] citiesTemp = new String[city_length];
        citiesTemp[0] = "不限";
        for (int i = 1; i < citiesTemp.length; i++) {
            citiesTemp[i] = provinces[i+provinceIndex];
        }
        cities = citiesTemp;
    }

    private int findProvinceIndex(String region) {
        for (int i = 0; i < provinces.length; i++) {
            if (region.equals(provinces[i])) {
                return i;
            }
        }

        return 0;
    }

    private int findCityIndex(String region) {
        for (int i = 0; i < cities.length; i++) {
            if (region.equals(cities[i])) {
                return i;
            }
        }

        return 0;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_confirm:
                // Both picker values index the current arrays. Because cities may have been
                // rebuilt, the city value maps into the derived column, where index 0 is "不限".
                listener.onSelected(true, provinces[provincePicker.getValue()], cities[cityPicker.getValue()]);
                dismiss();
                break;
            case R.id.dialog_cancel:
                // Cancel still notifies the listener, with false and empty strings. The listener
                // is called without a null check, so it must be set.
                listener.onSelected(false, "", "");
                dismiss();
                break;
        }
    }

    public interface OnLinkageSelectedListener {
        void onSelected(boolean result, String provinceRegion, String cityRegion);
    }
}
