/*
 * Shows a user's album photos in a swipeable pager and lets the user delete the photo on screen.
 * onCreate reads the photo list and start position from the launching intent, drops the list's
 * first entry, and keeps an "n/total" title in step with page changes. Deletion runs from the
 * confirm dialog to deletePhoto, which posts a delete request, and then to handleDeleteResponse,
 * which on success removes the entry locally and refreshes the pager and title. closeWithResult is
 * used by both the header back button and system back, and returns -1 unless some delete
 * succeeded, in which case it returns 1.
 */
package com.cydero.seeklove2;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cj.lib.app.net.NetworkClient;
import com.cydero.seeklove2.adapter.AlbumPagerAdapter;
import com.cydero.seeklove2.application.LokApp;
import com.cydero.seeklove2.bean.AlbumUser;
import com.cydero.seeklove2.util.AppHelper;
import com.cydero.seeklove2.util.UiUtils;
import com.cydero.seeklove2.widget.ConfirmDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GalleryActivity extends BaseActivity implements View.OnClickListener {

	private ImageButton backButton;
	private TextView titleText;
	private ViewPager viewPager;
	private AlbumPagerAdapter adapter;
	private List<AlbumUser> albums;
	private int position;
	private ConfirmDialog confirmDialog;
	private TextView confirmText;
	/**
	 * Sent back by closeWithResult. It stays -1 until a delete succeeds, then becomes 1 and is
	 * never reset, so a later failed delete still returns 1.
	 */
	private int resultCode = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);
		pageName = "画廊页";

		backButton = (ImageButton) findViewById(R.id.header_img_btn_back);
		titleText = (TextView) findViewById(R.id.header_tv_title);
		confirmText = (TextView) findViewById(R.id.header_tv_confirm);
		confirmText.setText("删除");
		confirmText.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(this);

		viewPager = (ViewPager) findViewById(R.id.gallery);
		confirmText.setOnClickListener(this);

		Intent intent = getIntent();
		position = intent.getIntExtra("position", 0);
		albums = (List<AlbumUser>) intent.getSerializableExtra("album");

		// With no list passed, position -1 makes the title read 相册 0/0 over an empty pager.
		if (albums == null) {
			albums = new ArrayList<AlbumUser>();
			position = -1;
		}

		// The first entry received is dropped before display, so an incoming list of 4 shows 3
		// pages. The start position is applied to the shortened list unchanged.
		if (albums.size() >= 1) {
			albums.remove(0);
		}
		titleText.setText("相册 " + (position + 1) + "/" + albums.size());

		adapter = new AlbumPagerAdapter(this, albums);
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(position);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {

				titleText.setText("相册 " + (position + 1) + "/" + albums.size());
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_img_btn_back:
			closeWithResult();
			break;
		case R.id.header_tv_confirm:
			// The dialog is built once and reused. The page index is read from the pager when 确定
			// (option 0) is chosen, not when the dialog opens.
			if (confirmDialog == null) {
				confirmDialog = new ConfirmDialog(GalleryActivity.this)
						.setMsg("确定从相册中删除该照片吗?").setOptions(new String[]{"确定", "取消"})
						.setListener(new ConfirmDialog.OnConfirmListener() {

							@Override
							public void onOptionSelected(int option) {
								if (option == 0) {
									deletePhoto(viewPager.getCurrentItem());
								}

							}
						});
				confirmDialog.show();
			} else {
				confirmDialog.show();
			}

			break;
		}
	}

	/**
	 * index is final so the callback acts on the same position whose id was sent, even if the user
	 * swipes while the request is in flight.
	 */
	private void deletePhoto(final int index) {
		if (albums.size() == 0 || albums == null) {
			UiUtils.showToast(GalleryActivity.this, "没有可删除的图片");
			return;
		}
		// This loading dialog is dismissed at the start of handleDeleteResponse, whatever the
		// outcome.
		UiUtils.createLoadingDialog(GalleryActivity.this).show();
		NetworkClient.RequestParams params = new NetworkClient.RequestParams();
		params.putString("uid", String.valueOf(UserSessionManager.getInstance()
				.getUser().getId()));
		params.putString("action", "delete");
		params.putString("id", String.valueOf(albums.get(index).getId()));
		AppHelper.postApi("/app/user/photos.php", params,
				new NetworkClient.ResultCallback<JSONObject>() {

					@Override
					public void onResult(boolean success, JSONObject data) {
						handleDeleteResponse(success, data, index);
					}

				});
	}

	private void handleDeleteResponse(boolean success, JSONObject data,
			final int index) {
		UiUtils.dismissLoadingDialog();
		if (!success) {
			UiUtils.showToast(GalleryActivity.this, "网络异常");
			return;
		}
		// Non-200 codes show the server's desc text, falling back to 服务器异常.
		int code = data.optInt("code");
		if (code != 200) {
			UiUtils
					.showToast(GalleryActivity.this, data.optString("desc", "服务器异常"));
			return;
		}
		try {
			JSONObject json = data.getJSONObject("data");
			// Only result 1 changes anything. Any other result leaves the list and title as they
			// were, with no message.
			int result = json.optInt("result", -1);
			if (result == 1) {
				albums.remove(index);
				adapter.notifyDataSetChanged();
				viewPager.setCurrentItem(index);
				// Title after removal, starting from 3 photos: deleting index 0 leaves 2 and shows
				// 1/2. Deleting index 2, the last, makes index equal the new size, so it shows 2/2
				// instead of 3/2.
				int count = index;
				if (index != albums.size()) {
					count = index + 1;
				}
				titleText.setText("相册 " + (count) + "/" + albums.size());
				resultCode = 1;
			}
		} catch (JSONException e) {
			// A response without a data object ends here, with the list untouched.
			e.printStackTrace();
		}
	}

	private void closeWithResult() {
		Intent intent = new Intent();
		setResult(resultCode, intent);
		LokApp.getInstance().finishActivity(this);
	}

	@Override
	public void onBackPressed() {
		closeWithResult();
	}
}
