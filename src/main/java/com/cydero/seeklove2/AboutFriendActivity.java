/*
 * Loads, shows and edits the signed-in user's partner requirements: age, place, height, education
 * and income. After the views are set up, an "index" request is posted, and its response is turned
 * into display strings in five TextViews. Those labels also hold the editing state. The picker
 * dialogs write the user's choices into them, and updateRequirements parses them back into the
 * server's format before posting an "edit" request. Because of this, the text formats built in
 * handleAboutFriendResponse, showRangePicker and showPlacePickerDialog must stay in step with the
 * parsing in updateRequirements. The progress, error and content layouts are switched by
 * visibility as loads start, fail or succeed.
 */
package com.cydero.seeklove2;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cj.lib.app.net.NetworkClient;
import com.cj.xinhai.show.pay.common.PayEventReporter;
import com.cydero.seeklove2.application.LokApp;
import com.cydero.seeklove2.util.AppHelper;
import com.cydero.seeklove2.util.UiUtils;
import com.cydero.seeklove2.widget.AreaPickerDialog;
import com.cydero.seeklove2.widget.LinkageDialog;
import com.cydero.seeklove2.widget.PickerDialog;
import com.cydero.seeklove2.widget.SingleActionDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single click listener for the whole screen: onClick routes every registered view by its id.
 */
public class AboutFriendActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * 顶部Header
	 */
	private ImageButton backButton;
	private TextView titleText;

	/**
	 * 筛选条件
	 */
	private RelativeLayout ageLayout;
	private RelativeLayout placeLayout;
	private RelativeLayout heightLayout;
	private RelativeLayout educationLayout;
	private RelativeLayout incomeLayout;

	/**
	 * 筛选条件TextView
	 */
	private TextView ageText;
	private TextView placeText;
	private TextView heightText;
	private TextView educationText;
	private TextView incomeText;

	/**
	 * 修改按钮
	 */
	private Button confirmButton;

	/**
	 * 重新加载按钮
	 */
	private Button reloadButton;

	/**
	 * Made visible only after all five fields have been parsed and set; progressLayout and
	 * networkErrorLayout cover the loading and failure states.
	 */
	private LinearLayout friendContainer;
	private RelativeLayout progressLayout;
	private RelativeLayout networkErrorLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_friend);
		pageName = "征友条件";
		initViews();
		// Must run after initViews, because the response handler writes into the views found
		// there.
		loadRequirements();
	}

	// 初始化视图组件
	private void initViews() {
		backButton = (ImageButton) findViewById(R.id.header_img_btn_back);
		titleText = (TextView) findViewById(R.id.header_tv_title);

		ageLayout = (RelativeLayout) findViewById(R.id.rl_require_age);
		placeLayout = (RelativeLayout) findViewById(R.id.rl_require_place);
		heightLayout = (RelativeLayout) findViewById(R.id.rl_require_height);
		educationLayout = (RelativeLayout) findViewById(R.id.rl_require_education);
		incomeLayout = (RelativeLayout) findViewById(R.id.rl_require_income);

		ageText = (TextView) findViewById(R.id.tv_require_age);
		placeText = (TextView) findViewById(R.id.tv_require_place);
		heightText = (TextView) findViewById(R.id.tv_require_height);
		educationText = (TextView) findViewById(R.id.tv_require_education);
		incomeText = (TextView) findViewById(R.id.tv_require_income);

		confirmButton = (Button) findViewById(R.id.footer_btn_confirm);
		reloadButton = (Button) findViewById(R.id.btn_reload);

		friendContainer = (LinearLayout) findViewById(R.id.ll_friend_container);
		progressLayout = (RelativeLayout) findViewById(R.id.progress_loading);
		networkErrorLayout = (RelativeLayout) findViewById(R.id.rl_network_error);

		titleText.setText("征友条件");
		confirmButton.setText("修改");

		backButton.setOnClickListener(this);
		reloadButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		ageLayout.setOnClickListener(this);
		educationLayout.setOnClickListener(this);
		heightLayout.setOnClickListener(this);
		incomeLayout.setOnClickListener(this);
		placeLayout.setOnClickListener(this);
	}

	private void loadRequirements() {
		NetworkClient.RequestParams params = new NetworkClient.RequestParams();
		// Assumes the session holds a user; its id is the only identifier sent with the request.
		params.putString("uid", String.valueOf(UserSessionManager.getInstance().getUser().getId()));
		params.putString("action", "index");
		// The same endpoint serves both load and save; the "action" parameter ("index" here,
		// "edit" in updateRequirements) selects which one.
		AppHelper.postApi("/app/user/about_friend.php", params, new NetworkClient.ResultCallback<JSONObject>() {
			@Override
			public void onResult(boolean success, JSONObject result) {
				handleAboutFriendResponse(success, result);
			}
		});
	}

	private void handleAboutFriendResponse(boolean isSuccess, JSONObject result) {
		// The progress indicator is hidden first, whatever the outcome, so a reload that re-shows
		// it always ends with it hidden again.
		progressLayout.setVisibility(View.GONE);
		LokApp app = LokApp.getInstance();
		// The error layout, with its reload button, is shown on request failure, a code other than
		// 200, a data.result other than 1 or a JSONException; the content only once all is parsed.
		if (isSuccess && result.optInt("code") == 200) {
			try {
				if (result.getJSONObject("data").getInt("result") != 1) {

					Log.d("AboutFriendActivity:", "handleAboutFriendResponse: " + result.toString());
					networkErrorLayout.setVisibility(View.VISIBLE);
					return;
				}
				JSONObject msg = result.getJSONObject("data").getJSONObject("msg");
				// want_age is "lower|upper", and either side may be empty. For example "|" becomes
				// 不限, "|30" becomes "30 岁以下", "20|30" becomes "20 岁~30 岁", and "20|" becomes "20
				// 岁以上".
				String ageMsg = msg.getString("want_age");
				if (ageMsg.equals("|")) {
					ageMsg = "不限";
				} else if (ageMsg.indexOf("|") == 0) {
					ageMsg = ageMsg.split("\\|")[1] + " 岁以下";
				} else {
					// String.split drops trailing empty strings, so "20|" yields one element and
					// takes the 以上 branch.
					String[] ages = ageMsg.split("\\|");
					ageMsg = ages[0] + " 岁";
					if (ages.length > 1)
						ageMsg += "~" + ages[1] + " 岁";
					else
						ageMsg += "以上";
				}

				ageText.setText(ageMsg);
				String placeMsg = msg.getString("want_place");
				if (placeMsg.equals("|")) {
					placeMsg = "不限";
				} else {
					// want_place is "province|city". "A|B" is shown as "A|B", and "A|" is shown as
					// just "A", because split drops the empty trailing city.
					String[] places = placeMsg.split("\\|");
					placeMsg = places[0];
					if (places.length > 1)
						placeMsg += "|" + places[1];
				}
				placeText.setText(placeMsg);

				// Same lower|upper rules as age, with a "cm" unit: "|180" becomes "180 cm以下", and
				// "160|" becomes "160 cm以上".
				String heightMsg = msg.getString("want_height");
				if (heightMsg.equals("|")) {
					heightMsg = "不限";
				} else if (heightMsg.indexOf("|") == 0) {
					heightMsg = heightMsg.split("\\|")[1] + " cm以下";
				} else {
					String[] heights = heightMsg.split("\\|");
					heightMsg = heights[0] + " cm";
					if (heights.length > 1)
						heightMsg += "~" + heights[1] + " cm";
					else
						heightMsg += "以上";
				}
				heightText.setText(heightMsg);

				String educationMsg = msg.getString("want_education");
				// A code of "0" means no limit. Any other code is a 1-based index into the
				// education option keys, so code "3" shows getOptionKeys("education")[2].
				if ("0".equals(educationMsg))
					educationMsg = "不限";
				else
					educationMsg = app.getMessageFilter().getOptionKeys("education")[Integer.parseInt(educationMsg) - 1];
				educationText.setText(educationMsg);

				String incomeMsg = msg.getString("want_income");
				if ("0".equals(incomeMsg))
					incomeMsg = "不限";
				else
					incomeMsg = app.getMessageFilter().getOptionKeys("income")[Integer.parseInt(incomeMsg) - 1];
				incomeText.setText(incomeMsg);

				// The content appears only after every field is parsed; a JSONException partway
				// through shows the error layout instead.
				friendContainer.setVisibility(View.VISIBLE);
			} catch (JSONException e) {
				e.printStackTrace();
				networkErrorLayout.setVisibility(View.VISIBLE);
			}
			// Returns so that the shared error line below runs only for a failed request or a code
			// other than 200.
			return;
		}
		networkErrorLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_require_education:
			showDegreePickerDialog();
			PayEventReporter.logEvent(this, "AboutFriendActivity_education", "征友条件学历");
			break;
		case R.id.rl_require_place:
			showPlacePickerDialog();
			break;
		case R.id.rl_require_age:
			showAgePickerDialog();
			PayEventReporter.logEvent(this, "AboutFriendActivity_age", "征友条件年龄");
			break;
		case R.id.rl_require_height:
			showHeightPickerDialog();
			PayEventReporter.logEvent(this, "AboutFriendActivity_height", "征友条件身高");
			break;
		case R.id.rl_require_income:
			showEarningPickerDialog();
			PayEventReporter.logEvent(this, "AboutFriendActivity_income", "征友条件月收入");
			break;
		case R.id.btn_reload:
			// The reload button resets the view to the loading state before re-requesting; the
			// response handler then hides the progress indicator again.
			networkErrorLayout.setVisibility(View.GONE);
			progressLayout.setVisibility(View.VISIBLE);
			loadRequirements();
			PayEventReporter.logEvent(this, "AboutFriendActivity_reload", "征友条件重新加载");
			break;
		case R.id.header_img_btn_back:
			LokApp.getInstance().finishActivity(AboutFriendActivity.this);
			PayEventReporter.logEvent(this, "AboutFriendActivity_back", "征友条件返回");
			break;
		case R.id.footer_btn_confirm:

			// Saves whatever the five labels currently show; the picker dialogs have already
			// written the user's edits into them.
			updateRequirements();
			PayEventReporter.logEvent(this, "AboutFriendActivity_confirm", "征友条件立即寻爱");
			break;
		default:
			break;
		}
	}

	/**
	 * Rebuilds the server format from the label texts, inverting handleAboutFriendResponse and the
	 * picker listeners. The loading dialog opened here is dismissed in
	 * handleAboutFriendEditResponse.
	 */
	private void updateRequirements() {
		UiUtils.createLoadingDialog(this).show();
		LokApp app = LokApp.getInstance();
		NetworkClient.RequestParams params = new NetworkClient.RequestParams();
		String uid = String.valueOf(UserSessionManager.getInstance().getUser().getId());
		params.putString("uid", uid);
		params.putString("action", "edit");

		String want_ages = "";
		String ages = ageText.getText().toString();
		// The checks run in order: 不限, then 以上, then 以下, then the "lower~upper" form. For "20
		// 岁以上", the text before 以上 ("20 岁") goes through stripUnit and gets "|" appended. For "20
		// 岁~30 岁", each half goes through stripUnit and the halves are joined with "|".
		if (ages.equals("不限")) {
			want_ages = "|";
		} else if (ages.contains("以上")) {
			want_ages = app.getMessageFilter().stripUnit("age", ages.substring(0, ages.indexOf("以上")));
			want_ages += "|";
		} else if (ages.contains("以下")) {
			want_ages = "|" + app.getMessageFilter().stripUnit("age", ages.substring(0, ages.indexOf("以下")));
		} else {
			String[] splits = ages.split("~");
			want_ages = app.getMessageFilter().stripUnit("age", splits[0]) + "|"
					+ app.getMessageFilter().stripUnit("age", splits[1]);
		}
		params.putString("want_age", want_ages);

		String want_place = "";
		String place = placeText.getText().toString();
		if (place.equals("不限")) {
			want_place = "|";
		} else {
			// Inverts the place display: "A|B" is sent as "A|B", and "A" is sent as "A|".
			String[] splits = place.split("\\|");
			want_place = splits[0] + "|";
			if (splits.length > 1) {
				want_place += splits[1];
			}
		}
		params.putString("want_place", want_place);

		String want_height = "";
		String height = heightText.getText().toString();
		// Same parsing as age, with the "height" unit passed to stripUnit.
		if (height.equals("不限")) {
			want_height = "|";
		} else if (height.contains("以上")) {
			want_height = app.getMessageFilter().stripUnit("height", height.substring(0, height.indexOf("以上")));
			want_height += "|";
		} else if (height.contains("以下")) {
			want_height = "|" + app.getMessageFilter().stripUnit("height", height.substring(0, height.indexOf("以下")));
		} else {
			String[] splits = height.split("~");
			want_height = app.getMessageFilter().stripUnit("height", splits[0]) + "|"
					+ app.getMessageFilter().stripUnit("height", splits[1]);
		}
		params.putString("want_height", want_height);

		String want_education = "";
		String education = educationText.getText().toString();
		if (education.equals("不限")) {
			want_education = "0";
		} else {
			// Maps the shown label back to its code through getConfigValue; 不限 is sent as "0",
			// matching how the load decodes it.
			want_education = app.getMessageFilter().getConfigValue("education", education);
		}
		params.putString("want_education", want_education);

		String want_income = "";
		String income = incomeText.getText().toString();
		if (income.equals("不限")) {
			want_income = "0";
		} else {
			want_income = app.getMessageFilter().getConfigValue("income", income);
		}
		params.putString("want_income", want_income);

		// Posts the "edit" action with all five want_* values to the same endpoint used for
		// loading.
		AppHelper.postApi("/app/user/about_friend.php", params, new NetworkClient.ResultCallback<JSONObject>() {
			@Override
			public void onResult(boolean success, JSONObject result) {
				handleAboutFriendEditResponse(success, result);
			}
		});
	}

	private void handleAboutFriendEditResponse(boolean isSuccess, JSONObject result) {
		// Network failure shows a generic toast. A code other than 200 shows desc, or a fallback
		// text if it is absent. A data.result of 1 shows the success dialog, and any other result
		// toasts desc. A JSONException is only printed.
		UiUtils.dismissLoadingDialog();
		if (!isSuccess) {
			UiUtils.showToast(this, "网络异常");
		} else if (result.optInt("code") != 200) {
			UiUtils.showToast(this, result.optString("desc", "服务器异常"));
		} else {
			try {
				if (result.getJSONObject("data").optInt("result", -1) == 1) {
					showSaveSuccess();
				} else {
					UiUtils.showToast(this, result.optString("desc"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void showSaveSuccess() {
		// A confirmation only: the listener does nothing when clicked.
		SingleActionDialog dialog = new SingleActionDialog(this);
		dialog.setMsg("您的征友条件已设置成功！");
		dialog.setListener(new SingleActionDialog.OnSingleActionListener() {
			@Override
			public void onViewClicked(View v) {
			}
		});
		dialog.show();
	}

	// 弹出筛选年龄对话框
	private void showAgePickerDialog() {
		// Age uses the two-sided range picker, fed with the option list that getRangeOptions
		// returns.
		String[] ages = LokApp.getInstance().getMessageFilter().getRangeOptions("age");
		showRangePicker(ageText, ages, getResources().getString(R.string.age_picker_dialog_title), "age");
	}

	// 弹出筛选身高对话框
	private void showHeightPickerDialog() {
		String[] heights = LokApp.getInstance().getMessageFilter().getRangeOptions("height");
		showRangePicker(heightText, heights, getResources().getString(R.string.height_picker_dialog_title), "height");
	}

	// 显示筛选地域对话框
	private void showPlacePickerDialog() {
		// The listener writes "province" or "province|city", leaving out the city when it is 不限.
		// This is the form that updateRequirements splits on "|".
		AreaPickerDialog dialog = new AreaPickerDialog(this);
		dialog.setLabel(placeText);
		dialog.setListener(new AreaPickerDialog.OnSelectListener() {

			@Override
			public void onResult(boolean isOkay, String province, String city) {
				if (isOkay) {
					placeText.setText(province);
					if (!"不限".equals(city))
						placeText.append("|" + city);
				}
			}
		});
		dialog.show();
	}

	private void showPickerDialog(TextView textView, String[] args, String title, String type, int defaultValue) {
		// 不限 is put at index 0, so choices[i + 1] is args[i]. A 1-based server code n therefore
		// lines up with choice index n, and index 0 means no limit.
		String[] choices = new String[args.length + 1];
		choices[0] = "不限";
		for (int i = 0; i < args.length; i++) {
			choices[i + 1] = args[i];
		}
		PickerDialog dialog = new PickerDialog(this);
		dialog.setTargetLabel(textView);
		dialog.setOptions(choices);
		dialog.setTitleText(title);

		// defaultValue is an index into choices, which include the leading 不限 entry.
		dialog.setSelectedIndex(defaultValue);
		dialog.show();
	}

	private void showRangePicker(final TextView textView, String[] args, String title, final String type) {
		LinkageDialog dialog = new LinkageDialog(this);
		// Both sides of the range get the same choices, with 不限 first.
		String[] choices = new String[args.length + 1];
		choices[0] = "不限";
		for (int i = 0; i < args.length; i++) {
			choices[i + 1] = args[i];
		}
		dialog.setTargetLabel(textView);
		dialog.setTitleText(title);
		dialog.setHint(type);
		dialog.setProvinces(choices);
		dialog.setListener(new LinkageDialog.OnLinkageSelectedListener() {
			@Override
			public void onSelected(boolean isOk, String lower, String upper) {
				// Produces exactly the label forms that updateRequirements parses. For example
				// lower "20" with upper 不限 gives "20以上", lower 不限 with upper "30" gives "30以下",
				// both set gives "20~30", and both 不限 gives 不限.
				if (isOk) {
					if ("不限".equals(lower) && "不限".equals(upper))
						textView.setText("不限");
					else if ("不限".equals(lower))
						textView.setText(upper + "以下");
					else if ("不限".equals(upper))
						textView.setText(lower + "以上");
					else
						textView.setText(lower + "~" + upper);
				}
			}
		});
		dialog.show();
	}

	// 显示筛选学历对话框
	private void showDegreePickerDialog() {
		String[] educations = LokApp.getInstance().getMessageFilter().getOptionKeys("education");
		// The current label is converted back to its code, which is also its index in choices. If
		// education code 2 is shown, the picker opens at choices[2], which is educations[1]; 不限
		// keeps 0.
		int defaultId = 0;
		String education = educationText.getText().toString();
		if (!"不限".equals(education)) {
			defaultId = Integer.parseInt(LokApp.getInstance().getMessageFilter().getConfigValue("education", educationText.getText().toString()));
		}
		showPickerDialog(educationText, educations, getString(R.string.degree_picker_dialog_title), "education",
				defaultId);
	}

	// 显示筛选收入对话框
	private void showEarningPickerDialog() {
		String[] earnings = LokApp.getInstance().getMessageFilter().getOptionKeys("income");
		// Preselection works the same way as for education: the code of the shown income label is
		// its index in choices.
		int defaultId = 0;
		String income = incomeText.getText().toString();
		if (!"不限".equals(income)) {
			defaultId = Integer.parseInt(LokApp.getInstance().getMessageFilter().getConfigValue("income", incomeText.getText().toString()));
		}
		showPickerDialog(incomeText, earnings, getString(R.string.earning_picker_dialog_title), "income", defaultId);
	}

}
