/*
 * Fills the user grid with request type "2", triggering one refresh as soon as the view exists,
 * then paging through loadUsers on each pull.
 */
package com.cydero.seeklove2.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

/**
 * 首页同城用户Fragment
 * 
 */
public class CityUsersFragment extends UserGridFragment
{
	private final String type = "2";
	private int page = 1;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		pageName = "同城";
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// This must come after super.onCreateView, which creates the gridView used here.
		setupRefresh();
		return view;
	}

	private void setupRefresh()
	{
		refresh();
		gridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>()
		{

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView)
            {
                // Going back to page 1 makes loadUsers replace the list, and mode 1 scrolls the
                // grid to the top.
                page = 1;
                loadUsers(type, page, 1);
            }

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView)
            {
                page ++;
                loadUsers(type, page, 2);
            }
		});
	}
}
