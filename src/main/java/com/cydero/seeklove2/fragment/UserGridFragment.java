/*
 * Base for a pull-to-refresh grid of users. It builds the grid, a detached error view with a
 * reload button, and an adapter over userList, which this class clears and fills in place.
 * Subclasses call refresh after super.onCreateView and pass their type, page and mode to
 * loadUsers. loadUsers posts to user_list, replaces the list on page 1 or appends otherwise, and
 * hands each user whose vip is neither empty nor "0" to the main activity's chat manager. Mode 1
 * scrolls to the top and enables pulling from both ends; mode 2 scrolls down by the footer size.
 */
package com.cydero.seeklove2.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.cj.lib.app.net.NetworkClient.RequestParams;
import com.cj.lib.app.net.NetworkClient.ResultCallback;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.cydero.seeklove2.R;
import com.cydero.seeklove2.UserDetailsActivity;
import com.cydero.seeklove2.UserSessionManager;
import com.cydero.seeklove2.adapter.HomeInsideAdapter;
import com.cydero.seeklove2.application.LokApp;
import com.cydero.seeklove2.bean.ChatUser;
import com.cydero.seeklove2.bean.UserHome;
import com.cydero.seeklove2.util.AppHelper;
import com.cydero.seeklove2.util.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页GridView加载基类
 * 
 */
public class UserGridFragment extends BaseFragment
{
	/**
	 * Created once per fragment instance, so a rebuilt view gets a new adapter over the same
	 * users. Every change is followed by notifyDataSetChanged.
	 */
	protected List<UserHome> userList;
	protected View emptyView;
	protected PullToRefreshGridView gridView;
	protected HomeInsideAdapter adapter;


	public UserGridFragment()
	{
		userList = new ArrayList<UserHome>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_home_inside, container, false);
		gridView = (PullToRefreshGridView) view.findViewById(R.id.pull_refresh_grid);
		// Inflated without being attached; the grid shows it only when a load fails or returns no
		// users.
		emptyView = inflater.inflate(R.layout.partial_common_error, container, false);
		emptyView.findViewById(R.id.btn_reload).setOnClickListener(reloadListener);
		adapter = new HomeInsideAdapter(getActivity(), userList);
		gridView.setAdapter(adapter);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Bundle b = new Bundle();
				// The position indexes userList directly, so grid cells must match list order.
				b.putString("USER_ID", userList.get(position).getId());
				UiUtils.startActivity(getContext(), UserDetailsActivity.class, b);
			}
		});
		
		initLoadingLabels();
		return view;
	}

	private void initLoadingLabels()
	{
		ILoadingLayout startLabels = gridView.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel(getResources().getString(R.string.list_start_pull_label));
		startLabels.setRefreshingLabel(getResources().getString(R.string.list_start_refreshing_label));
		startLabels.setReleaseLabel(getResources().getString(R.string.list_start_release_label));

		ILoadingLayout endLabels = gridView.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel(getResources().getString(R.string.list_end_pull_label));
		endLabels.setRefreshingLabel(getResources().getString(R.string.list_end_refreshing_label));
		endLabels.setReleaseLabel(getResources().getString(R.string.list_end_release_label));
		endLabels.setLoadingDrawable(null);
	}

	protected void refresh()
	{
		// Starts a refresh, then allows pulling only from the start, so pull-up stays off until a
		// mode-1 load succeeds and sets BOTH.
		gridView.autoRefresh();
		gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
	}

	protected void loadUsers(String type, final int page, final int mode)
	{
		if (emptyView.getVisibility() == View.VISIBLE)
			emptyView.setVisibility(View.GONE);
		
		RequestParams params = new RequestParams();
		params.putString("uid", String.valueOf(UserSessionManager.getInstance().getUser().getId()));
		params.putString("type", type);
		params.putString("page", String.valueOf(page));
		
		AppHelper.postApi("/app/index/user_list.php", params, new ResultCallback<JSONObject>()
		{
			@Override
            public void onResult(boolean isSuccess, JSONObject result)
			{
				// A failed request empties the whole list, even on a pull-up, and returns before
				// the try, so its finally block does not run here.
				if (!isSuccess)
				{
					userList.clear();
					
					adapter.notifyDataSetChanged();
					gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					gridView.onRefreshComplete();
					gridView.setEmptyView(emptyView);
					return;
				}
				try
				{
					JSONObject data = result.getJSONObject("data");
					JSONArray msg = data.getJSONArray("msg");
					// This return still passes through finally, so the refresh indicator completes
					// and the existing users stay in place.
					if (msg == null || msg.length() == 0)
					{
						gridView.setEmptyView(emptyView);
						return;
					}
					Gson gson = new Gson();
					List<UserHome> userArray = gson.fromJson(msg.toString(), new TypeToken<List<UserHome>>()
					{
					}.getType());
					
					// For example, page 1 with 10 users leaves 10 in the list, and then page 2
					// with 10 more leaves 20.
					if (page == 1)
						userList.clear();
					
					int length = userArray.size();
					
					for (int i = 0; i < length; i++)
					{
						userList.add(userArray.get(i));
						notifyChatUser(userArray.get(i));
					}
					
					// Pull-up becomes available only after a pull-down load has returned users.
					if (mode == 1)
					{
						gridView.getRefreshableView().smoothScrollToPosition(0);
						gridView.setMode(PullToRefreshBase.Mode.BOTH);
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				finally
				{
					// Outside mode 2, the offset is 0, so the posted smoothScrollBy does not move
					// the grid. The 650 is the scroll duration in milliseconds.
					final int offset = mode == 2 ? gridView.getFooterSizeAgain() : 0;
					
					// Posting defers the adapter update, refresh completion and scroll to the
					// grid's message queue.
					gridView.post(new Runnable()
					{
						@Override
						public void run()
						{
							adapter.notifyDataSetChanged();
							gridView.onRefreshComplete();
							gridView.getRefreshableView().smoothScrollBy(offset, 650);
						}
					});
				}
			}
		});
	}
	
	protected View.OnClickListener reloadListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			refresh();
		}
	};
	
	private void notifyChatUser(UserHome userHome)
	{
		String vip = userHome.getVip();
		if (!TextUtils.isEmpty(vip) && !"0".equals(vip))
		{
			if (LokApp.getInstance().getMainActivity() != null)
				LokApp.getInstance().getMainActivity().getChatManager().addUser(toChatUser(userHome));
		}
	}
	
	private ChatUser toChatUser(UserHome userHome)
	{
		Random random = new Random();
		ChatUser user = new ChatUser();
		// Integer.valueOf throws NumberFormatException when the user id is not numeric.
		user.mId = Integer.valueOf(userHome.getId());
		user.mNickname = userHome.getNickname();
		user.mIsVip = true;
		user.mHeadImageUrl = userHome.getHead_image();
		user.mTotalStep = 1;
		// mIsVip is always true here, so this branch always runs. nextInt(10) gives 0 to 9, and
		// the values 0 to 3 pick 2 steps, so about 4 in 10 users get 2 and the rest keep 1.
		if (user.mIsVip)
		{
			boolean more = random.nextInt(10) < 4;
			user.mTotalStep = more ? 2 : 1;
		}
		return user;
	}

}
