/*
 * "Who follows me" list built on FollowListFragment. After the base view is created, setupList
 * puts a FollowListLeftAdapter over the shared follows list, starts an automatic refresh and
 * reloads the "myfans" list on each pull. A non-VIP user (vipType 0) may open only the profiles of
 * fans whose is_concern is 1; tapping any other fan shows a prompt through the adapter. When the
 * details screen returns, the matching fan's is_concern takes the state it reports.
 */
package com.cydero.seeklove2.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.cydero.seeklove2.UserSessionManager;
import com.cydero.seeklove2.adapter.FollowListLeftAdapter;
import com.cydero.seeklove2.bean.FollowUser;

import java.util.ArrayList;
import java.util.List;

/**
 * 关注页 谁关注我
 */

public class FansFragment extends FollowListFragment {

    private final String listType = "myfans";
    /**
     * page is never changed here, so every refresh asks for page 1.
     */
    private int page = 1;

    public FansFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageName = "谁关注我";
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        setupList();
        return rootView;
    }

    private void setupList() {
        adapter = new FollowListLeftAdapter(getContext(), follows);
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
                // The adapter index is position - 1 because the pull-to-refresh list places its
                // loading header in front of the rows.
                if (UserSessionManager.getInstance().getUser().getVipType() == 0) {
                    if (follows.get((int) id).getIs_concern() == 1) {
                        openUserDetails(adapter.getUserId(position - 1));
                    } else {
                        adapter.setQuery("您还没有开通VIP，暂时无法查看该用户资料！");
                    }
                } else {
                    openUserDetails(adapter.getUserId(position - 1));
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 36) {
            // Reply from openUserDetails (request 36). A missing FOLLOW extra gives -1 and leaves
            // the list as it is.
            int followState = data.getIntExtra("FOLLOW", -1);

            if (followState != -1) {
                String userId = data.getStringExtra("ID");
                boolean modified = false;
                // Every user with the returned ID whose state differs gets the new value. Only if
                // one changed is follows cleared, refilled from this copy and the adapter
                // notified.
                List<FollowUser> users = new ArrayList<>();
                for (FollowUser user : follows) {
                    if (userId.equals(user.getId()) && user.getIs_concern() != followState) {
                        user.setIs_concern(followState);
                        modified = true;
                    }
                    users.add(user);
                }

                if (modified) {
                    follows.clear();
                    for (FollowUser user : users) {
                        follows.add(user);
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
