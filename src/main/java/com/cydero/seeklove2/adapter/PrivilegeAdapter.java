/*
 * Supplies rows for a list of UserDetails where every row is the same inflated layout and no
 * per-user data is bound. Count and item lookups read the list directly, and item ids are just
 * positions.
 */
package com.cydero.seeklove2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cydero.seeklove2.R;
import com.cydero.seeklove2.bean.UserDetails;

import java.util.List;

public class PrivilegeAdapter extends BaseAdapter {
	private Context context;
	private List<UserDetails> users;

	public PrivilegeAdapter(Context ctx, List<UserDetails> uds) {
		this.context = ctx;
		this.users = uds;
	}

	@Override
	public int getCount() {
		return this.users.size();
	}

	@Override
	public Object getItem(int position) {
		return this.users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// A recycled view is returned unchanged, since rows carry no position-specific content.
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(
					R.layout.activity_privilege_items, parent, false);
		
		return convertView;

	}

}
