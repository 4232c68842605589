package com.cydero.seeklove2.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.cydero.seeklove2.adapter.FollowListRightAdapter;
import com.cydero.seeklove2.bean.FollowUser;

/**
 * 关注页 我关注谁
 */

public class IdolsFragment extends FollowListFragment {

	private final String listType = "myidols";
	private int page = 1;
	
	public IdolsFragment() {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        pageName = "我关注谁";
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
        setupList();
		return rootView;
	}
	
	private void setupList() {
        // With the reference nulled, setVipButtonVisibility skips the button on this page, also in
        // handleResponse. The button stays in the layout with the visibility the layout gives it.
        vipButton = null;
        adapter = new FollowListRightAdapter(getContext(), follows);
        listView.setAdapter(adapter);
        listView.autoRefresh();

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadPage(page, listType);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position - 1 skips the pull-to-refresh header, as in FansFragment.
                openUserDetails(adapter.getUserId(position - 1));
            }
        });

        setVipButtonVisibility(View.GONE);
    }

	@Override
	protected boolean shouldShowFollowTip() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 36) {
			int followState = data.getIntExtra("FOLLOW", -1);

			if (followState == 0) {
				// Only the first matching user is removed and the loop stops at once; removing
				// inside a for-each and then going on would throw ConcurrentModificationException.
				String deletedUserId = data.getStringExtra("ID");
				for (FollowUser user : follows) {
					if (deletedUserId.equals(user.getId())) {
						follows.remove(user);
						break;
					}
				}
				adapter.notifyDataSetChanged();
			}
		}
	}
}
