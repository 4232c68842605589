/*
 * Shows and edits the signed-in user's profile. onCreate binds the views, fills the labels from
 * the session user and sets the completion hints. Most tappable labels open a picker or input
 * dialog that is handed the label itself. The signature is edited in a separate activity, and its
 * result comes back through onActivityResult. The confirm button gathers the labels' current text
 * and tags into one edit request; on a 200 reply the session user is updated and saved, and the
 * header and hints are refreshed. Back, from the header or the system, returns the session
 * nickname to the caller.
 */
package com.cydero.seeklove2;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cj.lib.app.net.NetworkClient;
import com.cydero.seeklove2.application.LokApp;
import com.cydero.seeklove2.bean.User;
import com.cydero.seeklove2.util.AppHelper;
import com.cydero.seeklove2.util.ImageUtil;
import com.cydero.seeklove2.util.UiUtils;
import com.cydero.seeklove2.widget.AreaPickerDialog;
import com.cydero.seeklove2.widget.BirthdayDialog;
import com.cydero.seeklove2.widget.ContactDialog;
import com.cydero.seeklove2.widget.NicknameDialog;
import com.cydero.seeklove2.widget.PickerDialog;
import com.cydero.seeklove2.widget.SingleActionDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalActivity extends BaseActivity implements View.OnClickListener {

    private ImageButton backButton;
    private TextView titleText;
    private TextView confirmText;
    private ImageView photoImage;
    private ImageView photoStatusImage;
    private ImageView vipLogoImage;
    private TextView uidText;
    private TextView baseInfoText;
    private TextView signatureText;
    private TextView nickText;
    private TextView sexText;
    private TextView ageText;
    private LinearLayout bustLayout;
    private TextView bustText;
    private TextView livingPlaceText;
    private TextView heightText;
    private TextView incomeText;
    private TextView marriedText;
    private RelativeLayout qqLayout;
    private RelativeLayout weixinLayout;
    private RelativeLayout phoneLayout;
    private TextView qqShowText;
    private TextView qqText;
    private TextView weixinShowText;
    private TextView weixinText;
    private TextView phoneShowText;
    private TextView phoneText;
    private TextView educationText;
    private TextView professionText;
    private TextView birthdayText;
    private TextView weightText;
    private TextView constellationText;
    private TextView infoNeededText;
    private TextView contactNeededText;
    private TextView detailsNeededText;
    private View titleBackground;
    private PickerDialog pickerDialog;

    /**
     * Avatar review states, kept as strings so showAvatar can switch on User.getAvatarStatus()
     * directly; a status matching none of the first three takes the default branch there.
     */
    private final String AVATAR_NEVER_UPLOADED = "0";
    private final String AVATAR_CHECKING = "1";
    private final String AVATAR_FAILED = "2";
    private final String AVATAR_APPROVED = "3";

    /**
     * Labels for contact visibility, indexed by the numeric show code 0, 1 or 2; each visibility
     * label keeps that index as its tag, and saveUserInfo posts the tag back.
     */
    private final String[] contactVisibilityOptions = new String[] { "公开", "VIP", "保密" };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal);
        pageName = "个人资料页";
        findViews();
        showUserInfo();
        refreshCompletionHints();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the signature editor is started for a result, so any returned extras are read as
        // its "signature" value; a result code of 32 or a null intent leaves the label unchanged.
        if (resultCode != 32 && data != null) {
            Bundle bundle = data.getExtras();
            String signature = bundle.getString("signature");
            signatureText.setText(signature);
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void showUserInfo() {
        titleBackground.setBackgroundColor(Color.parseColor("#ff83a0ee"));

        User user = UserSessionManager.getInstance().getUser();
        titleText.setText(user.getNickName());
        uidText.setText("ID:" + user.getId());
        showAvatar(user.getAvatarStatus(), user.getAvatarUrl());

        // A sex code of 1 gives "男"; any other value, not only 2, gives "女".
        String sex = "";
        if (user.getSex() == 1) {
            sex = "男";
        } else {
            sex = "女";
        }
        // The summary line is built from the same values as the detail labels, so sex 1, age 25
        // and height 170 give "男，25岁，170 cm", with "，province" and "|city" appended when present.
        baseInfoText.setText(sex + "，" + user.getAge() + "岁，" + user.getHeight() + " cm");
        if (!TextUtils.isEmpty(user.getProvince())) {
            baseInfoText.append("，" + user.getProvince());
            livingPlaceText.setText(user.getProvince());
        }
        if (!TextUtils.isEmpty(user.getCity())) {
            baseInfoText.append("|" + user.getCity());
            // The living-place label uses the "province|city" form that saveUserInfo splits again;
            // a city with no province leaves "|city", which later splits into an empty province
            // and that city.
            livingPlaceText.append("|" + user.getCity());
        }
        signatureText.setText(user.getSignature());
        nickText.setText(user.getNickName());
        sexText.setText(sex);
        ageText.setText(user.getAge() + "岁");
        // The bust row and its click listener are set up only when sex is 2, so tv_info_bust
        // reaches onClick only for those users.
        if (user.getSex() == 2) {
            bustText.setText(user.getBust());
            bustText.setOnClickListener(this);
            bustLayout.setVisibility(View.VISIBLE);
        }
        heightText.setText(user.getHeight() + " cm");
        // The option arrays are 0-based while the stored codes start at 1, so a code of "3" shows
        // options[2]; these four fields must hold a numeric code within 1..length, or parseInt or
        // the index throws.
        String[] incomes = LokApp.getInstance().getMessageFilter().getOptionKeys("income");
        String[] marryeds = LokApp.getInstance().getMessageFilter().getOptionKeys("marry");
        String[] educations = LokApp.getInstance().getMessageFilter().getOptionKeys("education");
        String[] careers = LokApp.getInstance().getMessageFilter().getOptionKeys("job");
        incomeText.setText(incomes[Integer.parseInt(user.getIncome()) - 1]);
        // The tag keeps the raw code, but saveUserInfo does not read these tags; it maps the label
        // text back through getConfigValue, so a picker only needs to change the text.
        incomeText.setTag(user.getIncome());

        marriedText.setText(marryeds[Integer.parseInt(user.getMarried()) - 1]);
        marriedText.setTag(user.getMarried());

        educationText.setText(educations[Integer.parseInt(user.getEducation()) - 1]);
        educationText.setTag(user.getEducation());

        professionText.setText(careers[Integer.parseInt(user.getJob()) - 1]);
        professionText.setTag(user.getJob());
        // Weight and constellation are optional: an empty value leaves the label blank, and
        // saveUserInfo then leaves the field out of the request.
        if (!TextUtils.isEmpty(user.getWeight())) {
            String[] weights = LokApp.getInstance().getMessageFilter().getOptionKeys("weight");
            weightText.setText(weights[Integer.parseInt(user.getWeight()) - 1]);
            weightText.setTag(user.getWeight());
        }
        if (!TextUtils.isEmpty(user.getConstellation())) {
            String[] constellations = LokApp.getInstance().getMessageFilter().getOptionKeys("constellation");
            constellationText.setText(constellations[Integer.parseInt(user.getConstellation()) - 1]);
            constellationText.setTag(user.getConstellation());
        }
        birthdayText.setText(user.getBirthday());
        // Each show code must parse to 0, 1 or 2, because showContactInfo uses it as an index into
        // contactVisibilityOptions.
        showContactInfo(user, Integer.parseInt(user.getQQShow()), Integer.parseInt(user.getWeiXinShow()),
                Integer.parseInt(user.getPhoneShow()));
    }

    /**
     * Writes each contact value and its visibility label, and stores the numeric code as the
     * label's tag, which saveUserInfo sends as qq_show, weixin_show and phone_show.
     */
    private void showContactInfo(User user, int qqShow, int weixinShow, int phoneShow) {
        qqShowText.setText(contactVisibilityOptions[qqShow]);
        qqShowText.setTag(qqShow);
        qqText.setText(user.getQQ());
        qqText.setVisibility(View.VISIBLE);
        weixinShowText.setText(contactVisibilityOptions[weixinShow]);
        weixinShowText.setTag(weixinShow);
        weixinText.setText(user.getWeixin());
        weixinText.setVisibility(View.VISIBLE);
        phoneShowText.setText(contactVisibilityOptions[phoneShow]);
        phoneShowText.setTag(phoneShow);
        phoneText.setText(user.getPhone());
        phoneText.setVisibility(View.VISIBLE);

    }

    /**
     * Never-uploaded shows only the placeholder and hides the overlay; checking and failed load
     * the URL under a status overlay. Approved and unknown statuses only load the URL and leave
     * the overlay as it already is.
     */
    private void showAvatar(String avatarStatus, String avatarUrl) {
        switch (avatarStatus) {
        case AVATAR_NEVER_UPLOADED:
            ImageUtil.displayImageWithDisplayer("", photoImage, R.drawable.ic_head_never_upload);
            photoStatusImage.setVisibility(View.GONE);
            break;

        case AVATAR_CHECKING:
            ImageUtil.displayImageWithDisplayer(avatarUrl, photoImage, R.drawable.ic_head_loading);
            ImageUtil.displayImageWithDisplayer("", photoStatusImage, R.drawable.ic_head_checking);
            photoStatusImage.setVisibility(View.VISIBLE);
            break;

        case AVATAR_FAILED:
            ImageUtil.displayImageWithDisplayer(avatarUrl, photoImage, R.drawable.ic_head_loading);
            ImageUtil.displayImageWithDisplayer("", photoStatusImage, R.drawable.ic_head_fail);
            photoStatusImage.setVisibility(View.VISIBLE);
            break;

        default:
            ImageUtil.displayImageWithDisplayer(avatarUrl, photoImage, R.drawable.ic_head_loading);
            break;
        }
        // The VIP logo is only ever made visible here; a non-VIP user gets whatever visibility the
        // layout gives it.
        if (UserSessionManager.getInstance().getUser().getVipType() > 0) {
            ImageUtil.displayImageWithDisplayer("", vipLogoImage, R.drawable.ic_personal_vip_logo);
            vipLogoImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Must run before showUserInfo and refreshCompletionHints, which dereference these fields. The
     * bust listener is not registered here; showUserInfo adds it.
     */
    private void findViews() {
        backButton = (ImageButton) findViewById(R.id.header_img_btn_back);
        titleText = (TextView) findViewById(R.id.header_tv_title);
        confirmText = (TextView) findViewById(R.id.header_tv_confirm);
        photoImage = (ImageView) findViewById(R.id.img_my_photo);
        photoStatusImage = (ImageView) findViewById(R.id.img_my_photo_status);
        vipLogoImage = (ImageView) findViewById(R.id.img_vip_logo);
        uidText = (TextView) findViewById(R.id.tv_my_uid);
        baseInfoText = (TextView) findViewById(R.id.tv_base_info);
        signatureText = (TextView) findViewById(R.id.tv_signature);
        nickText = (TextView) findViewById(R.id.tv_info_nick);
        sexText = (TextView) findViewById(R.id.tv_info_sex);
        ageText = (TextView) findViewById(R.id.tv_info_age);
        bustLayout = (LinearLayout) findViewById(R.id.ll_info_bust);
        bustText = (TextView) findViewById(R.id.tv_info_bust);
        livingPlaceText = (TextView) findViewById(R.id.tv_info_living_place);
        heightText = (TextView) findViewById(R.id.tv_info_height);
        incomeText = (TextView) findViewById(R.id.tv_info_income);
        marriedText = (TextView) findViewById(R.id.tv_info_married);
        qqLayout = (RelativeLayout) findViewById(R.id.rl_qq);
        weixinLayout = (RelativeLayout) findViewById(R.id.rl_weixin);
        phoneLayout = (RelativeLayout) findViewById(R.id.rl_phone);
        qqShowText = (TextView) findViewById(R.id.tv_contact_qq);
        qqText = (TextView) findViewById(R.id.tv_contact_qq_txt);
        weixinShowText = (TextView) findViewById(R.id.tv_contact_weixin);
        weixinText = (TextView) findViewById(R.id.tv_contact_weixin_txt);
        phoneShowText = (TextView) findViewById(R.id.tv_contact_phone);
        phoneText = (TextView) findViewById(R.id.tv_contact_phone_txt);
        educationText = (TextView) findViewById(R.id.tv_details_education);
        professionText = (TextView) findViewById(R.id.tv_details_profession);
        birthdayText = (TextView) findViewById(R.id.tv_details_birthday);
        weightText = (TextView) findViewById(R.id.tv_details_weight);
        constellationText = (TextView) findViewById(R.id.tv_details_constellation);
        titleBackground = findViewById(R.id.title_bg);

        infoNeededText = (TextView) findViewById(R.id.tv_info_needed);
        contactNeededText = (TextView) findViewById(R.id.tv_contact_needed);
        detailsNeededText = (TextView) findViewById(R.id.tv_details_needed);

        // The header's confirm text acts as the save button on this page, and its click runs
        // saveUserInfo.
        confirmText.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);
        confirmText.setOnClickListener(this);
        signatureText.setOnClickListener(this);
        nickText.setOnClickListener(this);
        sexText.setOnClickListener(this);
        ageText.setOnClickListener(this);
        livingPlaceText.setOnClickListener(this);
        heightText.setOnClickListener(this);
        incomeText.setOnClickListener(this);
        marriedText.setOnClickListener(this);
        qqLayout.setOnClickListener(this);
        weixinLayout.setOnClickListener(this);
        phoneLayout.setOnClickListener(this);
        educationText.setOnClickListener(this);
        professionText.setOnClickListener(this);
        birthdayText.setOnClickListener(this);
        weightText.setOnClickListener(this);
        constellationText.setOnClickListener(this);
    }

    /**
     * Passes the label's current text, not the session value, so an earlier unsaved edit is what
     * the editor opens with; request code 0 brings the result back to onActivityResult.
     */
    private void openSignatureEditor() {
        Intent intent = new Intent(PersonalActivity.this, SignatureActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("signature", signatureText.getText().toString());
        intent.putExtras(bundle);
        startActivityForResult(intent, 0);
    }

    @Override
    public void onClick(View v) {
        // Edits made through these dialogs only change labels on screen. Nothing reaches the
        // server or the session until confirm runs saveUserInfo.
        switch (v.getId()) {
        case R.id.header_img_btn_back:
            exitWithResult();
            break;

        case R.id.tv_signature:
            openSignatureEditor();
            break;

        case R.id.header_tv_confirm:
            saveUserInfo();
            break;

        case R.id.tv_info_nick:
            showTextInputDialog(nickText, "昵称", nickText.getText().toString());
            break;

        // Sex and age are read-only here; tapping them only shows a toast.
        case R.id.tv_info_sex:
            UiUtils.showToast(PersonalActivity.this, "性别无法修改");
            break;

        case R.id.tv_info_age:
            UiUtils.showToast(PersonalActivity.this, "年龄无法修改");
            break;

        case R.id.tv_info_bust:
            showOptionPicker(bustText, "bust", getResources().getString(R.string.bust_picker_dialog_title));
            break;

        case R.id.tv_info_height:
            showOptionPicker(heightText, "height", getResources().getString(R.string.height_picker_dialog_title));
            break;

        case R.id.tv_info_income:
            showOptionPicker(incomeText, "income", getResources().getString(R.string.earning_picker_dialog_title));
            break;

        case R.id.tv_info_living_place:
            showLivingPlacePicker();
            break;

        case R.id.tv_info_married:
            showOptionPicker(marriedText, "marry", getResources().getString(R.string.married_picker_dialog_title));
            break;

        // The row and its visibility label share one handler. The dialog gets both the value label
        // and the visibility label.
        case R.id.rl_qq:
        case R.id.tv_contact_qq:
            showContactInputDialog(qqText, qqShowText, "QQ", qqText.getText().toString());
            break;

        case R.id.rl_weixin:
        case R.id.tv_contact_weixin:
            showContactInputDialog(weixinText, weixinShowText, "微信", weixinText.getText().toString());
            break;

        case R.id.rl_phone:
        case R.id.tv_contact_phone:
            showContactInputDialog(phoneText, phoneShowText, "手机", phoneText.getText().toString());
            break;

        case R.id.tv_details_education:
            showOptionPicker(educationText, "education", getResources().getString(R.string.degree_picker_dialog_title));
            break;

        case R.id.tv_details_profession:
            showOptionPicker(professionText, "job", getResources().getString(R.string.career_picker_dialog_title));
            break;

        case R.id.tv_details_birthday:
            showBirthdayPicker();
            break;

        case R.id.tv_details_weight:
            showOptionPicker(weightText, "weight", getResources().getString(R.string.weight_picker_dialog_title));
            break;

        case R.id.tv_details_constellation:
            showOptionPicker(constellationText, "constellation", getResources().getString(R.string.constellation_picker_dialog_title));
            break;

        default:
            break;
        }
    }

    /**
     * Builds the edit request only from what the labels show now. The loading dialog stays up
     * until onSaveResult dismisses it.
     */
    private void saveUserInfo() {
        Dialog loadingDialog = UiUtils.createLoadingDialog(PersonalActivity.this);
        loadingDialog.show();
        final NetworkClient.RequestParams params = new NetworkClient.RequestParams();
        params.putString("uid", String.valueOf(UserSessionManager.getInstance().getUser().getId()));
        params.putString("nickname", nickText.getText().toString());
        if (!TextUtils.isEmpty(livingPlaceText.getText().toString())) {
            // "A|B" sends province A and city B; a label without "|" sends an empty city, and an
            // empty label sends both fields empty.
            String[] places = livingPlaceText.getText().toString().split("\\|");
            params.putString("province", places[0]);
            if (places.length > 1) {
                params.putString("city", places[1]);
            } else {
                params.putString("city", "");
            }
        } else {
            params.putString("province", "");
            params.putString("city", "");
        }
        // The height label carries a unit such as "170 cm", so stripUnit is applied for the
        // "height" group before sending.
        params.putString("height",
                LokApp.getInstance().getMessageFilter().stripUnit("height", heightText.getText().toString()));
        // Labels show option text, so getConfigValue turns that text back into the value the
        // server expects for the same option group.
        params.putString("income", LokApp.getInstance().getMessageFilter().getConfigValue("income", incomeText.getText().toString()));
        params.putString("marry", LokApp.getInstance().getMessageFilter().getConfigValue("marry", marriedText.getText().toString()));

        // Contact values are sent only when non-empty, but the three visibility codes are always
        // sent from the labels' tags.
        if (!TextUtils.isEmpty(qqText.getText().toString())) {
            params.putString("qq", qqText.getText().toString());
        }
        params.putString("qq_show", String.valueOf(qqShowText.getTag()));
        if (!TextUtils.isEmpty(weixinText.getText().toString())) {
            params.putString("weixin", weixinText.getText().toString());
        }
        params.putString("weixin_show", String.valueOf(weixinShowText.getTag()));
        if (!TextUtils.isEmpty(phoneText.getText().toString())) {
            params.putString("phone", phoneText.getText().toString());
        }
        params.putString("phone_show", String.valueOf(phoneShowText.getTag()));
        params.putString("education", LokApp.getInstance().getMessageFilter().getConfigValue("education", educationText.getText().toString()));
        params.putString("job", LokApp.getInstance().getMessageFilter().getConfigValue("job", professionText.getText().toString()));
        params.putString("birthday", birthdayText.getText().toString());
        if (!TextUtils.isEmpty(weightText.getText().toString())) {
            params.putString("weight", LokApp.getInstance().getMessageFilter().getConfigValue("weight", weightText.getText().toString()));
        }
        if (!TextUtils.isEmpty(constellationText.getText().toString())) {
            params.putString("constellation", LokApp.getInstance().getMessageFilter().getConfigValue("constellation", constellationText.getText().toString()));
        }
        // Bust is sent as the letter shown, since its options are built locally rather than taken
        // from the message filter.
        if (!TextUtils.isEmpty(bustText.getText().toString())) {
            params.putString("bust", bustText.getText().toString());
        }
        AppHelper.postApi("/app/user/edit_info.php", params, new NetworkClient.ResultCallback<JSONObject>() {
            @Override
            public void onResult(boolean success, JSONObject object) {
                onSaveResult(success, object);
            }
        });
    }

    /**
     * Handles three outcomes: no network, a reply whose code is not 200, and success.
     */
    private void onSaveResult(boolean success, JSONObject object) {
        // Dismissed first so the loading dialog closes on every outcome, including the JSON error
        // path.
        UiUtils.dismissLoadingDialog();
        if (!success) {
            UiUtils.showToast(PersonalActivity.this, "网络链接不可用");
        } else if (object.optInt("code") != 200) {
            UiUtils.showToast(PersonalActivity.this, object.optString("desc", "服务器君开小差"));
        } else {
            try {
                final JSONObject data = object.getJSONObject("data");
                // The session user is updated here, before the completion hints below read it, and
                // persisted on the background executor; the header is refreshed from the labels.
                UserSessionManager.getInstance().updateUserFromJson(data);
                UiUtils.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        UserSessionManager.getInstance().saveUser();
                    }
                });
                // The header is rebuilt from the labels rather than from the reply. The age label
                // already ends in "岁", so no suffix is added here.
                titleText.setText(nickText.getText().toString());
                baseInfoText.setText(sexText.getText().toString() + "，" + ageText.getText().toString() + "，"
                        + heightText.getText().toString());
                if (!TextUtils.isEmpty(livingPlaceText.getText().toString())) {
                    baseInfoText.append("，" + livingPlaceText.getText().toString());
                }
                showSuccessDialog();
                // Runs after updateUserFromJson so the hints reflect the saved data rather than
                // the values loaded at onCreate.
                refreshCompletionHints();
            } catch (JSONException e) {
                // A reply without a "data" object is only logged: the session is not updated, and
                // no success dialog or hint refresh follows.
                e.printStackTrace();
            }
        }
    }

    private void showSuccessDialog() {
        SingleActionDialog dialog = new SingleActionDialog(PersonalActivity.this);
        dialog.setMsg("您的个人资料编辑成功！");
        dialog.setListener(new SingleActionDialog.OnSingleActionListener() {
            @Override
            public void onViewClicked(View v) {
            }
        });
        dialog.show();
    }

    /**
     * Builds the letters "A" to "F" from the character codes 65 to 70.
     */
    private String[] buildBustOptions() {
        String[] options = new String[6];
        for (int i = 0; i < 6; i++) {
            char c = (char) (65 + i);
            options[i] = String.valueOf(c);
        }
        return options;
    }

    /**
     * Returns the position of the first option equal to value; an empty value or no match gives 0,
     * so the picker then starts at the first option.
     */
    private int indexOfOption(String[] options, String value) {
        if (!TextUtils.isEmpty(value)) {
            int i = 0;
            for (String option : options) {
                if (option.equals(value)) {
                    return i;
                }
                i++;
            }
        }
        return 0;
    }

    /**
     * 显示居住地选择器
     */
    private void showLivingPlacePicker() {
        // The dialog receives the label. The listener rewrites it in the "province|city" form that
        // saveUserInfo splits.
        AreaPickerDialog dialog = new AreaPickerDialog(PersonalActivity.this);
        dialog.setLabel(livingPlaceText);
        dialog.setListener(new AreaPickerDialog.OnSelectListener() {
            @Override
            public void onResult(boolean success, String province, String city) {
                if (success) {
                    // A province of "不限" clears the label, so the save sends empty province and
                    // city; a city of "不限" keeps only the province.
                    if ("不限".equals(province)) {
                        livingPlaceText.setText("");
                    } else {
                        livingPlaceText.setText(province);
                        if (!"不限".equals(city)) {
                            livingPlaceText.append("|" + city);
                        }
                    }
                }
            }
        });
        dialog.show();
    }

    /**
     * 显示选项选择器
     * 
     * @param label
     *            要设置值的textView
     * @param optionGroup
     *            该view对应的选项组
     * @param title
     *            picker标题
     */
    private void showOptionPicker(TextView label, String optionGroup, String title) {
        // Height uses the filter's range options, bust the local letters, and every other group
        // the filter's option keys, which are the same arrays showUserInfo indexes.
        int selectedIndex = 0;
        String[] options = null;
        if (optionGroup.equals("height")) {
            options = LokApp.getInstance().getMessageFilter().getRangeOptions(optionGroup);
        } else if (optionGroup.equals("bust")) {
            options = buildBustOptions();
        } else {
            options = LokApp.getInstance().getMessageFilter().getOptionKeys(optionGroup);
        }
        selectedIndex = indexOfOption(options, label.getText().toString());
        // A new dialog is created on each tap and kept in the field, replacing the previous one.
        pickerDialog = null;
        pickerDialog = new PickerDialog(PersonalActivity.this);
        pickerDialog.setTargetLabel(label);
        pickerDialog.setTitleText(title);
        pickerDialog.setOptions(options);
        pickerDialog.setSelectedIndex(selectedIndex);
        pickerDialog.show();
    }

    /**
     * 显示文字输入框
     * 
     * @param label
     *            要设置值的textView
     * @param title
     *            对话框标题
     * @param oldValue
     *            原值
     */
    private void showTextInputDialog(TextView label, String title, String oldValue) {
        // The nickname dialog gets the target label and the current text as its starting value.
        NicknameDialog dialog = new NicknameDialog(PersonalActivity.this);
        dialog.setTargetLabel(label);
        dialog.setTitleText(title);
        dialog.setNickname(oldValue);
        dialog.show();
    }

    /**
     * 显示联系方式输入框
     * 
     * @param contactView
     *            联系方式输入框
     * @param contactStatusView
     *            联系方式可见性选择器
     * @param title
     *            联系方式类型
     * @param oldContact
     *            原联系方式
     */
    private void showContactInputDialog(TextView contactView, TextView contactStatusView,
            String title, String oldContact) {
        // The title names the contact type shown in the dialog, and both labels are passed so the
        // value and its visibility can be set together.
        ContactDialog dialog = new ContactDialog(PersonalActivity.this);
        dialog.setContactLabel(contactView);
        dialog.setStatusLabel(contactStatusView);
        dialog.setDialogTitle(title);
        dialog.setContact(oldContact);
        dialog.show();
    }

    /**
     * 显示生日选择器
     */
    private void showBirthdayPicker() {
        // The birthday label is passed in, and saveUserInfo later sends its text unchanged as
        // "birthday".
        BirthdayDialog dialog = new BirthdayDialog(PersonalActivity.this);
        dialog.setLabel(birthdayText);
        dialog.setDialogTitle("生日");
        dialog.show();
    }

    /**
     * The nickname comes from the session user, not the label, so only a saved nickname is
     * returned with result code 34.
     */
    private void exitWithResult() {
        Intent intent = new Intent();
        intent.putExtra("nick_name", UserSessionManager.getInstance().getUser().getNickName());
        setResult(34, intent);
        LokApp.getInstance().finishActivity(PersonalActivity.this);
    }

    /**
     * INVISIBLE rather than GONE keeps each hint's space, so the layout does not shift as sections
     * become complete.
     */
    private void refreshCompletionHints() {
        User user = UserSessionManager.getInstance().getUser();
        if (user.isCompleteContact()) {
            contactNeededText.setVisibility(View.INVISIBLE);
        } else {
            contactNeededText.setVisibility(View.VISIBLE);
        }
        if (user.isCompleteDetails()) {
            detailsNeededText.setVisibility(View.INVISIBLE);
        } else {
            detailsNeededText.setVisibility(View.VISIBLE);
        }
        if (user.isCompleteLivingPlace()) {
            infoNeededText.setVisibility(View.INVISIBLE);
        } else {
            infoNeededText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * System back goes through the same path as the header back button, so the caller always
     * receives the result intent.
     */
    @Override
    public void onBackPressed() {
        exitWithResult();
    }
}
