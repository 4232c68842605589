/*
 * Offers a list of ready-made signature texts and returns the one the user taps. The list is built
 * at once from a string resource chosen by the user's sex and split on "|". ItemArrayAdapter shows
 * one string per row and slides rows in while scrolling forward. A tap returns the text under the
 * "template" extra with RESULT_OK and closes the screen.
 */
package com.cydero.seeklove2;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 选择签名模板
 */

public class TemplateActivity extends AppCompatActivity {
    private ListView listView;
    private ProgressBar progressBar;
    private ItemArrayAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_area);
        initList();
    }

    private void initList() {
        listView = (ListView) findViewById(R.id.refresh_list_view);
        progressBar = (ProgressBar) findViewById(R.id.loadingBar);

        // Sex 1 selects the male template string; every other value falls back to the female one.
        int sex = UserSessionManager.getInstance().getUser().getSex();
        String templateStr = sex == 1 ? getResources().getString(R.string.content_male) : getResources().getString(R.string.content_female);

        // split takes a regular expression, so the bar must be escaped. For example, "a|b|c" gives
        // three templates.
        String[] templates = templateStr.split("\\|");
        adapter = new ItemArrayAdapter(TemplateActivity.this, templates);
        listView.setAdapter(adapter);

        // The data is local and ready at once, so the loading bar is hidden immediately.
        progressBar.setVisibility(View.GONE);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's item is the template string itself, so the tapped row's text is
                // what is returned.
                String template = (String) parent.getAdapter().getItem(position);
                Intent intent = new Intent();
                intent.putExtra("template", template);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * Backed directly by the split array. The context argument is not kept.
     */
    class ItemArrayAdapter extends BaseAdapter {
        private String[] items;
        /**
         * Position of the last row bound, used to tell forward scrolling from backward.
         */
        private int lastPosition;


        public ItemArrayAdapter(Context context, String[] items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Object getItem(int position) {
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so click handling relies on position, not id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a holder is created only when a new view is inflated, and reused
            // views keep it in their tag.
            View view = convertView;
            if (view == null) {
                LayoutInflater li = LayoutInflater.from(TemplateActivity.this.getApplicationContext());
                view = li.inflate(R.layout.area_list_item, parent, false);
                ItemViewHolder holder = new ItemViewHolder();
                holder.titleView = (TextView) view.findViewById(android.R.id.text1);
                view.setTag(holder);
            }
            ItemViewHolder holder = (ItemViewHolder) view.getTag();
            holder.titleView.setText(items[position]);

            // A row animates only when its position is after the previous one and the previous one
            // is not 0. On first fill, rows 0 and 1 appear still and animation starts at row 2,
            // and scrolling back up never animates.
            if (lastPosition < position && lastPosition != 0) {
                ObjectAnimator.ofFloat(view, "translationY", view.getHeight() * 2, 0)
                        .setDuration(500).start();
            }
            lastPosition = position;

            return view;
        }

        class ItemViewHolder {
            TextView titleView;
        }
    }
}
