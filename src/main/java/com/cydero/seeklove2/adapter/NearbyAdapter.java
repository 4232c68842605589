/*
 * Binds a list of nearby users into list rows and handles the greeting tap on each row. getView
 * inflates a row once, caches its child views in a ViewHolder kept as the row's tag, then fills
 * them from the user at that position. The greeting icon carries its position as a tag, so one
 * shared listener can find the user it belongs to. A tap on a user not yet greeted marks them
 * greeted, records the id with the app instance and logs an event; a later tap only shows a toast.
 */
package com.cydero.seeklove2.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cj.xinhai.show.pay.common.PayEventReporter;
import com.cydero.seeklove2.R;
import com.cydero.seeklove2.application.LokApp;
import com.cydero.seeklove2.bean.NearbyUser;
import com.cydero.seeklove2.util.ImageUtil;
import com.cydero.seeklove2.util.UiUtils;

import java.util.List;

public class NearbyAdapter extends BaseAdapter {
	private Context context;
	private List<NearbyUser> users;

	public NearbyAdapter(Context context, List<NearbyUser> users) {
		super();
		this.context = context;
		this.users = users;
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the position itself, so ids shift when the list changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder = null;
		// A null convertView means there is no recycled row; inflate with attachToRoot false
		// because the list view attaches the row itself.
		if (convertView == null) {
			mViewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.fragment_nearby_item, parent, false);
			mViewHolder.headImage = (ImageView) convertView
					.findViewById(R.id.iv_near_head);
			mViewHolder.nickname = (TextView) convertView
					.findViewById(R.id.tv_near_nickname);
			mViewHolder.incomeOrBust = (TextView) convertView
					.findViewById(R.id.tv_near_change);
			
			mViewHolder.age = (TextView) convertView
					.findViewById(R.id.tv_near_age);
			
			mViewHolder.height = (TextView) convertView
					.findViewById(R.id.tv_near_height);
			mViewHolder.distance = (TextView) convertView
					.findViewById(R.id.tv_near_distance);
			mViewHolder.sayHiIcon = (ImageView) convertView
					.findViewById(R.id.iv_near_hi);
			convertView.setTag(mViewHolder);
		} else {
			// A recycled row reuses its cached holder, skipping the findViewById lookups.
			mViewHolder = (ViewHolder) convertView.getTag();
		}

		// With an empty list no binding happens, and the row keeps whatever it already showed.
		if (users.size() > 0) {

			ImageUtil.displayImage(users.get(position).getHead_image(),
					mViewHolder.headImage, R.drawable.ic_photo_loading);
			mViewHolder.nickname.setText(users.get(position).getNickname());
			mViewHolder.age.setText(users.get(position).getAge());
			mViewHolder.height.setText(users.get(position).getHeight());
			mViewHolder.distance.setText(users.get(position).getDistance());
			// The tag is reset on every bind, so a recycled icon points at its current position
			// rather than the one it was first inflated for.
			mViewHolder.sayHiIcon.setTag(Integer.valueOf(position));
			mViewHolder.sayHiIcon.setOnClickListener(this.sayHiListener);

			// Sex "2" shows the cup size, otherwise the monthly income
			if (users.get(position).getSex().equals(String.valueOf(2)))
				mViewHolder.incomeOrBust.setText(users.get(position).getBust()
						+ "罩");
			else {
				mViewHolder.incomeOrBust.setText(users.get(position).getIncome()
						+ "/月");
			}

			// A can_say_hi of 0 means already greeted; the icon is set in both branches because a
			// recycled row keeps its previous image.
			if (users.get(position).getCan_say_hi() == 0) {
				mViewHolder.sayHiIcon.setImageResource(R.drawable.ic_nearby_no_hi);
			} else {
				mViewHolder.sayHiIcon.setImageResource(R.drawable.ic_nearby_hi);
			}

		}
		return convertView;
	}

	/**
	 * One listener instance serves every row and tells rows apart only by the icon's position tag.
	 */
	private View.OnClickListener sayHiListener = new View.OnClickListener() {
		public void onClick(View v) {

			NearbyUser hiUser = NearbyAdapter.this.users
					.get(((Integer) v.getTag()).intValue());
			if (hiUser.getCan_say_hi() == 0)
				UiUtils.showToast(NearbyAdapter.this.context, "已经打过招呼了");
			else {
				((ImageView) v).setImageResource(R.drawable.ic_nearby_no_hi);
				// Updating the bean keeps the greyed icon when the row is rebound after scrolling.
				hiUser.setCan_say_hi(0);
				LokApp.getInstance().addGreetedUser(Integer.valueOf(hiUser.getId()).intValue());
				Log.d("NearbyAdapter->", "onClick: " + hiUser.getId());
				PayEventReporter.logEvent(LokApp.getInstance(), "NearbyAdapter_sayhi", "秋波打招呼");
			}
		}
	};

	static class ViewHolder {
		public ImageView headImage;
		public TextView nickname;
		public TextView incomeOrBust;
		public TextView age;
		public TextView height;
		public TextView distance;
		public ImageView sayHiIcon;
	}
}
