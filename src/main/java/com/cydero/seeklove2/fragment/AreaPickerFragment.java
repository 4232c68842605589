/*
 * Shows one level of a three-level area picker as a list. Level 1 lists the keys of the
 * R.string.cities resource. Level 2 lists the '|'-separated entries stored under the parent code
 * in that resource. Level 3 asks the server for the districts of the parent city. newInstance
 * stores the parent code and level in the arguments, onCreate reads them back, and onCreateView
 * builds the view and runs the loader for that level; each loader fills the areas list, wraps it
 * in an AreaAdapter and sets it on the list on the UI thread. A tapped row goes to the hosting
 * activity, which must implement OnAreaSelectedListener.
 */
package com.cydero.seeklove2.fragment;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cj.lib.app.net.NetworkClient;
import com.cydero.seeklove2.R;
import com.cydero.seeklove2.bean.Area;
import com.cydero.seeklove2.util.AppHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AreaPickerFragment extends Fragment implements AdapterView.OnItemClickListener {
    private final String codePlaceholder = "-";
    /**
     * Matches each run of characters with no comma, colon or pipe that is directly followed by a
     * colon, that is each key of a "key:value,key:value," layout; in "A:x|y,B:z," it finds "A" and
     * "B".
     */
    private final String keyPattern = "[^,:|]+(?=:)";
    /**
     * loadCities replaces the "-" with the parent code, so for parent "A" the pattern takes the
     * shortest text after "A:" up to the next comma: in "A:x|y,B:z," it yields "x|y". An entry
     * with no comma after it is not matched.
     */
    private final String valuePattern = "(?<=" + codePlaceholder + ":).*?(?=,)";

    /**
     * Chooses the loader in onCreateView: 1 provinces, 2 cities, 3 districts. Any other value
     * loads nothing and leaves the progress bar showing.
     */
    private int level;
    private String parentCode;
    private AreaAdapter adapter;
    private List<Area> areas;
    private ListView listView;
    private ProgressBar progressBar;
    private OnAreaSelectedListener listener;

    public AreaPickerFragment() {
    }

    /**
     * Level and parent code travel in the arguments Bundle, so they come back when the system
     * recreates the fragment through the empty constructor.
     */
    public static AreaPickerFragment newInstance(String parentCode, int level) {
        AreaPickerFragment fragment = new AreaPickerFragment();
        Bundle args = new Bundle();
        args.putString("parentCode", parentCode);
        args.putInt("level", level);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            parentCode = getArguments().getString("parentCode");
            level = getArguments().getInt("level");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_area, container, false);
        listView = (ListView) rootView.findViewById(R.id.refresh_list_view);
        progressBar = (ProgressBar) rootView.findViewById(R.id.loadingBar);
        // The list is created with each view, so a view recreated from the back stack loads its
        // rows afresh instead of appending them again.
        areas = new ArrayList<>();

        listView.setOnItemClickListener(this);

        switch (level) {
            case 1:
                loadProvinces();
                break;
            case 2:
                loadCities();
                break;
            case 3:
                loadDistricts();
                break;
        }
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity has to be the listener; attaching to any other context fails at once
        // with a RuntimeException.
        if (context instanceof OnAreaSelectedListener) {
            listener = (OnAreaSelectedListener)context;
        } else {
            throw new RuntimeException(context.toString() + "must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener on detach makes onItemClick ignore taps that arrive after the
        // fragment has left its activity.
        listener = null;
    }

    /**
     * Parses synchronously on the calling thread. Every key in the resource becomes a level-1 Area
     * except one equal to "不限", which is skipped.
     */
    private void loadProvinces() {
        String cityInfo = getContext().getResources().getString(R.string.cities);
        Pattern pattern = Pattern.compile(keyPattern);
        Matcher matcher = pattern.matcher(cityInfo);

        while (matcher.find()) {
            Area area = new Area();
            String city = matcher.group();
            if (!"不限".equals(city)) {
                area.setLevel(1);
                area.setAreaName(city);
                areas.add(area);
            }
        }

        adapter = new AreaAdapter(getContext(), areas);

        // runOnUiThread runs the block at once when already on the main thread, as it is here when
        // called from onCreateView.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                listView.setAdapter(adapter);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Only the first match for the parent is used. If nothing matches, the list stays empty and an
     * empty adapter is still set. Each '|' part except "不限" becomes an Area, with level 3 for the
     * four parents named below and level 2 otherwise.
     */
    private void loadCities() {
        String cityInfo = getContext().getResources().getString(R.string.cities);
        Pattern pattern = Pattern.compile(valuePattern.replace(codePlaceholder, parentCode));
        Matcher matcher = pattern.matcher(cityInfo);

        if (matcher.find()) {
            String districtInfo = matcher.group();
            String regex = "\\|";
            String[] districts = districtInfo.split(regex);
            for (String s : districts) {
                if (!"不限".equals(s)) {
                    Area area = new Area();
                    // DIRECT CITIES - Beijing Tianjin Shanghai Chongqing
                    if ("北京".equals(parentCode) || "天津".equals(parentCode) ||
                            "上海".equals(parentCode) || "重庆".equals(parentCode)) {
                        area.setLevel(3);
                    } else {
                        area.setLevel(2);
                    }
                    area.setAreaName(s);
                    areas.add(area);
                }
            }
        }

        adapter = new AreaAdapter(getContext(), areas);

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                listView.setAdapter(adapter);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Sends the parent code with "市" appended as the "city" parameter, and on success turns each
     * string of the reply's "data" array into a level-3 Area. The finally block runs even when
     * parsing throws, so any areas added before the error are still shown.
     */
    private void loadDistricts() {
        NetworkClient.RequestParams params = new NetworkClient.RequestParams();
        params.putString("city", parentCode + "市");
        AppHelper.postApi("/app/misc/address_list.php", params, new NetworkClient.ResultCallback<JSONObject>() {
            @Override
            public void onResult(boolean success, JSONObject result) {
                // On failure nothing is shown and the progress bar keeps spinning. A picker the user
                // already left has no activity and no list to show them.
                if (success && getActivity() != null) {
                    try {
                        JSONArray districts = result.getJSONArray("data");
                        int length = districts.length();
                        if (districts != null && length > 0) {
                            for (int i = 0; i < length; i++) {
                                Area area = new Area();
                                area.setLevel(3);
                                area.setAreaName(districts.getString(i));
                                areas.add(area);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {
                        adapter = new AreaAdapter(getContext(), areas);

                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                listView.setAdapter(adapter);
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            }
        });
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The Area comes from whatever adapter the list holds, and it is passed on only while a
        // listener is attached.
        Area choosedArea = (Area) parent.getAdapter().getItem(position);
        if (choosedArea != null && listener != null)
            listener.onAreaSelected(choosedArea);
    }

    public interface OnAreaSelectedListener {
        void onAreaSelected(Area choosedArea);
    }

    /**
     * Reads the areas list passed in by reference, so later changes to that list show up once the
     * list redraws. Every row reports id 0.
     */
    class AreaAdapter extends BaseAdapter {
        private List<Area> areas;
        /**
         * Position of the row bound last, starting at 0.
         */
        private int lastPosition;

        public AreaAdapter(Context context, List<Area> areas) {
            this.areas = areas;
        }

        @Override
        public int getCount() {
            return areas.size();
        }

        @Override
        public Object getItem(int position) {
            return areas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.area_list_item, parent, false);
                holder = new ViewHolder();
                holder.text = (TextView) convertView.findViewById(android.R.id.text1);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.text.setText(areas.get(position).getAreaName());
            // A row slides up from twice its height only when its position is past the last bound
            // one and that one was not 0. Binding 0, 1, 2 in turn animates only row 2, because at
            // row 1 lastPosition is still 0. A freshly inflated view has not been laid out, so its
            // height is 0 and its slide covers no distance.
            if (lastPosition < position && lastPosition != 0) {
                ObjectAnimator.ofFloat(convertView, "translationY",
                        convertView.getHeight() * 2,
                        0f)
                        .setDuration(500).start();
            }
            lastPosition = position;
            return convertView;
        }

        /**
         * Keeps the text view found once per inflated row, so recycled rows skip findViewById.
         */
        class ViewHolder {
            TextView text;
        }
    }
}
