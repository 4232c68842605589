/*
 * Builds the home screen. A two-page ViewPager holds the type "1" grid first and the type "2" grid
 * second, with a tab row whose icon and text color follow the selected page and an indicator image
 * that slides under the tabs as the pager is dragged. A banner carousel is fetched from the
 * server; a failed request, a code other than 200, a JSON error or a result other than 1 each fall
 * back to two local drawable banners. Once any branch has set up the BannerManager, dataLoaded
 * turns true, and the lifecycle callbacks start, stop or release auto play only after that.
 */
package com.cydero.seeklove2.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cj.lib.app.net.NetworkClient.RequestParams;
import com.cj.lib.app.net.NetworkClient.ResultCallback;
import com.cj.xinhai.show.pay.common.PayEventReporter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cydero.seeklove2.HomeSearchActivity;
import com.cydero.seeklove2.MembershipActivity;
import com.cydero.seeklove2.R;
import com.cydero.seeklove2.UserSessionManager;
import com.cydero.seeklove2.adapter.FragmentListPagerAdapter;
import com.cydero.seeklove2.application.LokApp;
import com.cydero.seeklove2.bean.Banner;
import com.cydero.seeklove2.util.AppHelper;
import com.cydero.seeklove2.util.BannerManager;
import com.cydero.seeklove2.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页同城/推荐Fragment
 * 
 */
public class HomeFragment extends Fragment implements View.OnClickListener
{

	private ImageView privilegeIcon, searchIcon, cityIcon, allIcon, logoImage;
	private TextView cityText, allText;
	private LinearLayout navLayout, allTab, cityTab;
	private ViewPager viewPager;
	/** 下划线指示条 */
	private ImageView indicator;
	private List<Fragment> fragments;
	private FragmentListPagerAdapter pagerAdapter;
	/**
	 * This is the page last reported by onPageSelected. onPageScrolled compares it with the scroll
	 * position to tell which way the indicator is moving.
	 */
	private int currentPage;
	private UserGridFragment cityFragment, allFragment;

	private BannerManager bannerManager;
	/**
	 * dataLoaded guards every call to bannerManager outside loadBanners. autoPlay is never
	 * reassigned in this class. hidden mirrors the last onHiddenChanged value.
	 */
	private boolean dataLoaded, autoPlay = true, hidden;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_home, container, false);
		// bindViews must run first, because the pager, indicator and banner setup below all use
		// the views it looks up.
		bindViews(view);
		setupPager();
		adjustIndicatorWidth();
		loadBanners(view);
		return view;
	}

	private void setupPager()
	{
		allFragment = new AllUsersFragment();
		cityFragment = new CityUsersFragment();
		fragments = new ArrayList<>();
		fragments.add(allFragment);
		fragments.add(cityFragment);
		// The child fragment manager is used because both pages are nested inside this fragment.
		pagerAdapter = new FragmentListPagerAdapter(getChildFragmentManager(), fragments);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(0);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{

			@Override
			public void onPageScrollStateChanged(int state)
			{

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
				LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) indicator.getLayoutParams();
				// The left margin follows the drag across half the screen width. With a 1080-pixel
				// screen, dragging from page 0 at offset 0.5 gives 0.5 * 540 + 0 = 270. Dragging
				// back from page 1 (position 0, offset 0.25) gives -0.75 * 540 + 540 = 135. Any
				// other combination leaves the margin as it was.
				if (currentPage == 0 && position == 0)
				{
					param.leftMargin = (int) (positionOffset * (UiUtils.getScreenWidth(getActivity()) * 1.0 / 2) + currentPage
							* (UiUtils.getScreenWidth(getActivity()) / 2));
				}
				else if (currentPage == 1 && position == 0)
				{
					param.leftMargin = (int) ((-1.0f) * (1 - positionOffset) * (UiUtils.getScreenWidth(getActivity()) * 1.0 / 2)
							+ currentPage * (UiUtils.getScreenWidth(getActivity()) / 2));
				}
				indicator.setLayoutParams(param);
			}

			@Override
			public void onPageSelected(int position)
			{
				currentPage = position;
				selectTab(position);
			}
		});
	}

	/**
	 * 设置选中项
	 * 
	 */
	private void selectTab(int index)
	{
		// Clearing both tabs first leaves only the chosen one highlighted. An index other than 0
		// or 1 leaves both tabs normal.
		resetTabs();
		switch (index)
		{
			case 0:
				allIcon.setImageResource(R.drawable.img_home_all_selected);
				allText.setTextColor(UiUtils.getColor(R.color.theme_color, getContext()));
				break;
			case 1:
				cityIcon.setImageResource(R.drawable.img_home_city_selected);
				cityText.setTextColor(UiUtils.getColor(R.color.theme_color, getContext()));
				break;
			default:
				break;
		}
	}

	/**
	 * 重置Tab
	 * 
	 */
	private void resetTabs()
	{
		allIcon.setImageResource(R.drawable.img_home_all_normal);
		allText.setTextColor(Color.parseColor("#626262"));
		cityIcon.setImageResource(R.drawable.img_home_city_normal);
		cityText.setTextColor(Color.parseColor("#626262"));
	}

	// 设置指示条宽度
	private void adjustIndicatorWidth()
	{
		int padding = indicator.getPaddingLeft();
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) indicator.getLayoutParams();
		// Each tab spans half the screen, so the indicator is half the width less its left
		// padding: a 1080-pixel screen with 20 pixels of padding gives 520.
		param.width = UiUtils.getScreenWidth(getActivity()) / 2 - padding;
		indicator.setLayoutParams(param);
	}

	private void bindViews(View v)
	{
		privilegeIcon = (ImageView) v.findViewById(R.id.img_header_privilege);
		searchIcon = (ImageView) v.findViewById(R.id.iv_header_search);
		logoImage = (ImageView) v.findViewById(R.id.img_header_logo);
		allIcon = (ImageView) v.findViewById(R.id.img_home_all);
		allText = (TextView) v.findViewById(R.id.tv_home_all);
		cityIcon = (ImageView) v.findViewById(R.id.img_home_city);
		cityText = (TextView) v.findViewById(R.id.tv_home_city);
		viewPager = (ViewPager) v.findViewById(R.id.home_viewPager);
		navLayout = (LinearLayout) v.findViewById(R.id.ll_home_nav);
		indicator = (ImageView) v.findViewById(R.id.home_indicator);
		allTab = (LinearLayout) v.findViewById(R.id.ll_home_all);
		cityTab = (LinearLayout) v.findViewById(R.id.ll_home_city);

		privilegeIcon.setOnClickListener(this);
		searchIcon.setOnClickListener(this);
		allTab.setOnClickListener(this);
		cityTab.setOnClickListener(this);

		logoImage.setImageResource(LokApp.getInstance().getLogoResId());
	}

	/**
	 * 加载轮播图
	 * 
	 */
	private void loadBanners(final View v)
	{
		bannerManager = BannerManager.getInstance();
		RequestParams params = new RequestParams();
		// This needs a logged-in user, since getUser().getId() is read with no null check.
		params.putString("uid", String.valueOf(UserSessionManager.getInstance().getUser().getId()));
		AppHelper.postApi("/app/index/banner.php", params, new ResultCallback<JSONObject>()
		{
			@Override
            public void onResult(boolean isSuccess, JSONObject result)
			{
				// optInt returns 0 when code is absent, so a missing code takes the local fallback
				// just as a failed request does.
				if (isSuccess && result.optInt("code") == 200)
				{
					try
					{
						JSONObject data = result.getJSONObject("data");
						// getInt and getJSONArray throw when their key is missing, which lands in
						// the catch below and also shows local banners.
						int dataResult = data.getInt("result");
						if (dataResult == 1) // result：1为网络数据
						{
							JSONArray msg = data.getJSONArray("msg");
							if (msg != null)
							{
								Gson gson = new Gson();
								List<Banner> list = gson.fromJson(msg.toString(), new TypeToken<List<Banner>>()
								{
								}.getType());
								// Binds the manager to this fragment's root view and builds the
								// carousel inside vp_ad from the server list.
								bannerManager.bindView(v).initViews(R.id.vp_ad).setImageBanners(list).setAutoPlay(
										autoPlay);
								dataLoaded = true;
							}
						}
						else
						{
							bannerManager.bindView(v).initViews(R.id.vp_ad).setIdBanners(localBanners()).setAutoPlay(
									autoPlay);
							dataLoaded = true;
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						bannerManager.bindView(v).initViews(R.id.vp_ad).setIdBanners(localBanners()).setAutoPlay(
								autoPlay);
						dataLoaded = true;
					}
				}
				else
				{
					bannerManager.bindView(v).initViews(R.id.vp_ad).setIdBanners(localBanners()).setAutoPlay(autoPlay);
					dataLoaded = true;
				}
			}
		});
	}

	/**
	 * Builds the fallback list: two entries whose id holds a drawable resource rather than a
	 * server id, each with a link from string resources, shown through setIdBanners.
	 */
	private List<Banner> localBanners()
	{
		List<Banner> list = new ArrayList<>();
		Banner b1 = new Banner();
		b1.setId(R.drawable.banner01);
		b1.setLink(getResources().getString(R.string.local_banner_link01));
		Banner b2 = new Banner();
		b2.setId(R.drawable.banner03);
		b2.setLink(getResources().getString(R.string.local_banner_link02));
		list.add(b1);
		list.add(b2);
		return list;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.ll_home_all:
				// selectTab runs here directly as well as from onPageSelected, so the tabs update
				// even when no page change is reported, such as on a tap of the tab already shown.
				selectTab(0);
				viewPager.setCurrentItem(0);
				PayEventReporter.logEvent(LokApp.getInstance(), "HomeFragment_all","首页同城");
				break;
			case R.id.ll_home_city:
				selectTab(1);
				viewPager.setCurrentItem(1);
				PayEventReporter.logEvent(LokApp.getInstance(), "HomeFragment_city","首页推荐");
				break;
			case R.id.img_header_privilege:
				Bundle b1 = new Bundle();
				b1.putInt("orderFromType", 22);
				UiUtils.startActivity(getContext(), MembershipActivity.class, b1);
				break;
			case R.id.iv_header_search:
				UiUtils.startActivity(getContext(), HomeSearchActivity.class, null);
				PayEventReporter.logEvent(LokApp.getInstance(), "HomeFragment_search","首页搜索");
				break;
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Auto play resumes only once banners exist and the fragment is not hidden, since a hidden
		// fragment still receives onStart.
		if (dataLoaded && !hidden)
		{
			bannerManager.setAutoPlay(autoPlay);
		}
		Log.d("BannerManager", "onStart: 执行了onStart()操作，视图是否隐藏:" + hidden + "是否完成数据加载:" + dataLoaded);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		if (dataLoaded)
		{
			bannerManager.stopAutoPlay();
		}
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Before dataLoaded is set, the manager has not been bound to a view, so there is nothing
		// to release.
		if (dataLoaded)
		{
			bannerManager.release();
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden)
	{
		super.onHiddenChanged(hidden);
		// hidden always follows the real state, so onStart reads it right; before banners load,
		// there is no auto play to stop or start.
		this.hidden = hidden;
		if (dataLoaded)
		{
			if (hidden)
			{
				bannerManager.stopAutoPlay();
			}
			else
			{
				bannerManager.setAutoPlay(autoPlay);
			}
			Log.d("BannerManager", "onHiddenChanged: onHiddenChanged()操作，视图是否隐藏:" + hidden);
		}
	}

}
