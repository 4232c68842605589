/*
 * Drives the signed-in user's profile screen, reading avatar, nickname, ID, VIP and phone-binding
 * state from UserSessionManager's current user on every resume. Taps on header icons and rows go
 * through onClick to other activities; the personal-info and mobile-verify screens are started for
 * a result so onActivityResult can update the nickname or phone state in place. Changing the
 * avatar runs picker dialog, then camera (after the permission request) or gallery, then a square
 * crop, then upload, then saving the returned URL. photoUri is the state shared along that chain:
 * it is created before capture or picking, receives the crop output, is the upload source and is
 * deleted after a successful upload.
 */
package com.cydero.seeklove2.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cj.lib.app.net.NetworkClient;
import com.cydero.seeklove2.AboutFollowActivity;
import com.cydero.seeklove2.AboutFriendActivity;
import com.cydero.seeklove2.AboutVisitorActivity;
import com.cydero.seeklove2.AlbumActivity;
import com.cydero.seeklove2.MembershipActivity;
import com.cydero.seeklove2.MobileVerifyActivity;
import com.cydero.seeklove2.PersonalActivity;
import com.cydero.seeklove2.R;
import com.cydero.seeklove2.SettingActivity;
import com.cydero.seeklove2.UserSessionManager;
import com.cydero.seeklove2.util.AppHelper;
import com.cydero.seeklove2.util.ImageUtil;
import com.cydero.seeklove2.util.UiUtils;
import com.cydero.seeklove2.widget.PhotoPickDialog;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalFragment extends BaseFragment
  implements View.OnClickListener
{
  private Button depositButton;
  private ImageView logoImage;
  /**
   * Destination file for both the camera capture and the crop output; takePhoto and
   * pickFromGallery assign it before starting request 16 or 18, so the later crop (19) and upload
   * steps all read this same Uri.
   */
  private Uri photoUri;
  private ImageView privilegeIcon;
  private ImageView searchIcon;
  private RelativeLayout photosRow;
  private RelativeLayout infoRow;
  private RelativeLayout requireRow;
  private RelativeLayout settingsRow;
  private TextView nickText;
  private TextView idText;
  private TextView titleText;
  private TextView vipTitleText;
  private TextView vipMsgText;
  private TextView phoneTitleText;
  private TextView phoneMsgText;
  private TextView yconText;
  private LinearLayout vipLayout;
  private LinearLayout phoneCheckLayout;
  private LinearLayout vipYconLayout;
  private ImageView avatarImage;
  private ImageView avatarStatusImage;
  private ImageView vipLogoImage;
  private ImageView vipStatusImage;
  private ImageView phoneStatusImage;
  private RelativeLayout visitorRow;
  private RelativeLayout followerRow;

  /**
   * Sets the inherited pageName, inflates the layout and wires every view through bindViews;
   * profile values are filled later by onResume, not here.
   */
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    pageName = "个人";
    View view = inflater.inflate(R.layout.fragment_setting, container, false);
    bindViews(view);
    return view;
  }

  public void onStart()
  {
    super.onStart();
  }

  public void onResume()
  {
    super.onResume();
    // Refreshing on each resume makes the screen reflect user data changed by the activities this
    // fragment opens.
    refreshProfile();
  }

  private void refreshProfile()
  {
    ImageUtil.displayImageWithDisplayer(UserSessionManager.getInstance().getUser().getAvatarUrl(), avatarImage, R.drawable.ic_head_never_upload);
    // Status "1" shows the ic_head_checking badge and "2" shows ic_head_fail; any other value
    // leaves the badge view unchanged.
    switch (UserSessionManager.getInstance().getUser().getAvatarStatus())
    {
    case "1":
      ImageUtil.displayImageWithDisplayer("", avatarStatusImage, R.drawable.ic_head_checking);
      break;
    case "2":
      ImageUtil.displayImageWithDisplayer("", avatarStatusImage, R.drawable.ic_head_fail);
    }

    nickText.setText(UserSessionManager.getInstance().getUser().getNickName());
    idText.setText("ID:" + UserSessionManager.getInstance().getUser().getId());
    showVipStatus();
    showPhoneVerifyStatus();
  }

  /**
   * Caches every view the fragment updates later and registers this fragment as the click
   * listener, so all taps arrive in onClick and are told apart by view id.
   */
  private void bindViews(View view)
  {
    privilegeIcon = ((ImageView)view.findViewById(R.id.img_header_privilege));
    logoImage = ((ImageView)view.findViewById(R.id.img_header_logo));
    titleText = ((TextView)view.findViewById(R.id.tv_header_title));
    searchIcon = ((ImageView)view.findViewById(R.id.iv_header_search));
    avatarImage = ((ImageView)view.findViewById(R.id.img_personal_user_photo));
    avatarStatusImage = ((ImageView)view.findViewById(R.id.img_personal_photo_status));
    vipLogoImage = ((ImageView)view.findViewById(R.id.img_personal_vip_logo));
    nickText = ((TextView)view.findViewById(R.id.tv_personal_nick));
    idText = ((TextView)view.findViewById(R.id.tv_personal_id));
    vipYconLayout = ((LinearLayout)view.findViewById(R.id.ll_vip_ycon));
    yconText = ((TextView)view.findViewById(R.id.tv_personal_ycon));
    depositButton = ((Button)view.findViewById(R.id.btn_personal_deposit));

    vipLayout = ((LinearLayout)view.findViewById(R.id.ll_personal_vip));
    vipTitleText = ((TextView)view.findViewById(R.id.tv_vip_title));
    vipStatusImage = ((ImageView)view.findViewById(R.id.img_vip_status));
    vipMsgText = ((TextView)view.findViewById(R.id.tv_vip_msg));
    phoneCheckLayout = ((LinearLayout)view.findViewById(R.id.ll_personal_phone_check));
    phoneTitleText = ((TextView)view.findViewById(R.id.tv_mobile_verify_title));
    phoneStatusImage = ((ImageView)view.findViewById(R.id.img_mobile_verify_status));
    phoneMsgText = ((TextView)view.findViewById(R.id.tv_mobile_verify_msg));
    visitorRow = ((RelativeLayout)view.findViewById(R.id.rl_parent_visitor));
    followerRow = ((RelativeLayout)view.findViewById(R.id.rl_parent_follower));
    infoRow = ((RelativeLayout)view.findViewById(R.id.rl_parent_info));
    photosRow = ((RelativeLayout)view.findViewById(R.id.rl_parent_photos));
    requireRow = ((RelativeLayout)view.findViewById(R.id.rl_parent_require));
    settingsRow = ((RelativeLayout)view.findViewById(R.id.rl_parent_settings));
    // The header layout is shared, so this screen hides its logo and search icon and shows only
    // the title.
    logoImage.setVisibility(View.GONE);
    titleText.setVisibility(View.VISIBLE);
    searchIcon.setVisibility(View.GONE);
    avatarImage.setOnClickListener(this);
    visitorRow.setOnClickListener(this);
    followerRow.setOnClickListener(this);
    infoRow.setOnClickListener(this);
    privilegeIcon.setOnClickListener(this);
    vipLayout.setOnClickListener(this);
    phoneCheckLayout.setOnClickListener(this);
    photosRow.setOnClickListener(this);
    requireRow.setOnClickListener(this);
    settingsRow.setOnClickListener(this);
  }

  /**
   * Uses startActivityForResult so the given requestCode comes back to onActivityResult; rows that
   * need no reply use UiUtils.startActivity instead.
   */
  private void openActivity(Class<?> cls, int requestCode)
  {
    Intent intent = new Intent(getContext(), cls);
    startActivityForResult(intent, requestCode);
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // Request codes: 16 camera capture, 18 gallery pick, 19 crop, 34 personal info, 35 mobile
    // verification.
    switch (requestCode)
    {
    case 16:
      if (resultCode == Activity.RESULT_OK) {
        // The camera wrote its image into photoUri, so that same Uri is cropped and, through
        // cropImage's output extra, overwritten with the 600x600 result.
        cropImage(photoUri, 600, 600, 19);
      }
      break;
    case 18:
      if ((resultCode == Activity.RESULT_OK) && (data != null))
        cropImage(data.getData(), 600, 600, 19);
      break;
    case 19:
      if (resultCode == Activity.RESULT_OK)
        uploadAvatar(photoUri);
      break;
    case 34:
      // The nickname is taken from the returned intent whenever one exists, without checking
      // resultCode.
      if (data != null)
      {
        String nickName = data.getStringExtra("nick_name");
        nickText.setText(nickName);
      }
      break;
    case 35:
      // Re-reads the session user's binding flag whatever resultCode the verify screen returned.
      showPhoneVerifyStatus();
    }
  }

  private void showVipStatus()
  {
    // Only a vipType above 0 changes the views; for 0 or less nothing is touched, so the layout's
    // own non-VIP look remains.
    if (UserSessionManager.getInstance().getUser().getVipType() > 0)
    {
      ImageUtil.displayImageWithDisplayer("", vipLogoImage, R.drawable.ic_personal_vip_logo);
      vipLogoImage.setVisibility(View.VISIBLE);
      vipTitleText.setTextColor(UiUtils.getColor(R.color.setting_blue_text, getContext()));
      vipStatusImage.setImageResource(R.drawable.ic_setting_vip);
      vipMsgText.setText("已开通");
      vipMsgText.setTextColor(UiUtils.getColor(R.color.setting_gray_text, getContext()));
    }
  }

  private void showPhoneVerifyStatus()
  {
    String isBinding = UserSessionManager.getInstance().getUser().getIsBinding();
    // The emptiness check keeps a null flag from reaching equals; only the exact value "1"
    // switches the row to its verified look.
    if ((!TextUtils.isEmpty(isBinding)) && (isBinding.equals("1")))
    {
      phoneTitleText.setTextColor(UiUtils.getColor(R.color.setting_blue_text, getContext()));
      phoneStatusImage.setImageResource(R.drawable.ic_setting_phone_checked);
      phoneMsgText.setText("已验证");
      phoneMsgText.setTextColor(ContextCompat.getColor(getContext(), R.color.setting_gray_text));
    }
  }

  private void uploadAvatar(Uri uri)
  {
    // A null Uri here means no photo file was prepared, so a toast is shown and nothing is sent.
    if (uri == null)
      UiUtils.showToast(getContext(), "系统发生了未知错误");
    else
      try
      {
        NetworkClient.RequestParams params = new NetworkClient.RequestParams();
        params.putString("uid", String.valueOf(UserSessionManager.getInstance().getUser().getId()));
        // putFile can throw FileNotFoundException; since it runs before the loading dialog is
        // created, that failure shows no dialog and only prints the stack trace.
        params.putFile("image", new File(uri.getPath()));
        // The loading dialog shown here is dismissed at the start of onUploadResult, whatever the
        // outcome.
        UiUtils.createLoadingDialog(getContext()).show();
        AppHelper.postApi("/app/user/upload.php", params, new NetworkClient.ResultCallback<JSONObject>()
        {
          public void onResult(boolean success, JSONObject result)
          {
            onUploadResult(success, result);
          }
        });
      }
      catch (FileNotFoundException e)
      {
        e.printStackTrace();
      }
  }

  /**
   * Checks three levels before accepting the upload: transport success, a top-level code of 200
   * (otherwise the server's desc, or a fallback text, is shown), and data.result equal to 1. Only
   * then is msg.head_image taken as the new avatar URL.
   */
  private void onUploadResult(boolean success, JSONObject result)
  {
    UiUtils.dismissLoadingDialog();
    if (!success)
    {
      UiUtils.showToast(getContext(), "网络异常");
    }
    else
    {
      if (result.optInt("code") != 200)
      {
        UiUtils.showToast(getContext(), result.optString("desc", "服务器异常"));
        return;
      }

      try
      {
        JSONObject data = result.getJSONObject("data");
        int uploadResult = data.getInt("result");
        if (uploadResult != 1)
        {
          UiUtils.showToast(getContext(), "上传头像失败，请重新上传");
          return;
        }

        // A missing data, result or msg key throws JSONException, which is only printed; the
        // dialog is already dismissed, so the user sees no message in that case.
        JSONObject userJson = data.getJSONObject("msg");
        String avatarUrl = userJson.optString("head_image", "");
        // Persisting the user and deleting the local photo run on UiUtils.executor, off the UI
        // thread, while the view updates below happen immediately.
        UiUtils.executor.execute(new Runnable()
        {
          public void run()
          {
            UserSessionManager.getInstance().getUser().setAvatarUrl(avatarUrl);
            UserSessionManager.getInstance().saveUser();
            ImageUtil.deleteImage(photoUri);
          }
        });
        ImageUtil.displayImageWithDisplayer(avatarUrl, avatarImage, R.drawable.ic_head_loading);
        // After an upload the badge switches to ic_head_checking, the same image refreshProfile
        // uses for avatar status "1".
        ImageUtil.displayImageWithDisplayer("", avatarStatusImage, R.drawable.ic_head_checking);
        avatarStatusImage.setVisibility(View.VISIBLE);
        UiUtils.showToast(getContext(), "头像上传成功");
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
    }
  }

  /**
   * Asks a crop activity for a square (aspect 1:1) image scaled to outputX by outputY and saved as
   * JPEG into photoUri rather than returned in the intent (return-data false); the reply arrives
   * in onActivityResult under requestCode.
   */
  private void cropImage(Uri uri, int outputX, int outputY, int requestCode) {
    Intent intent = new Intent("com.android.camera.action.CROP");
    intent.setDataAndType(uri, "image/*");
    intent.putExtra("crop", "true");
    intent.putExtra("aspectX", 1);
    intent.putExtra("aspectY", 1);
    intent.putExtra("outputX", outputX);
    intent.putExtra("outputY", outputY);
    intent.putExtra("scale", true);
    intent.putExtra("output", photoUri);
    intent.putExtra("return-data", false);
    intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
    intent.putExtra("noFaceDetection", true);
    startActivityForResult(intent, requestCode);
  }

  @Override
  public void onClick(View v)
  {
    Bundle bd;
    switch (v.getId())
    {
      case R.id.img_header_privilege:
        bd = new Bundle();
        // orderFromType tells MembershipActivity where the user came from: 12 for the header
        // privilege icon, 13 for the VIP row below.
        bd.putInt("orderFromType", 12);
        UiUtils.startActivity(getContext(), MembershipActivity.class, bd);
        break;
      case R.id.img_personal_user_photo:
        showAvatarPicker();
        break;
      case R.id.ll_personal_vip:
        bd = new Bundle();
        bd.putInt("orderFromType", 13);
        UiUtils.startActivity(getContext(), MembershipActivity.class, bd);
        break;
      case R.id.ll_personal_phone_check:
        // An already bound number only produces a toast; otherwise the verify screen opens with
        // code 35 so the row refreshes on return.
        if (UserSessionManager.getInstance().getUser().getIsBinding().equals("1")) {
          UiUtils.showToast(getContext(),"手机号码已验证通过");
        }
        else {
          openActivity(MobileVerifyActivity.class, 35);
        }
        break;
      case R.id.rl_parent_visitor:
        UiUtils.startActivity(getContext(), AboutVisitorActivity.class, null);
        break;
      case R.id.rl_parent_follower:
        UiUtils.startActivity(getContext(), AboutFollowActivity.class, null);
        break;
      case R.id.rl_parent_info:
        openActivity(PersonalActivity.class, 34);
        break;
      case R.id.rl_parent_photos:
        UiUtils.startActivity(getContext(), AlbumActivity.class, null);
        break;
      case R.id.rl_parent_require:
        UiUtils.startActivity(getContext(), AboutFriendActivity.class, null);
        break;
      case R.id.rl_parent_settings:
        UiUtils.startActivity(getContext(), SettingActivity.class, null);
    }

  }

  private void showAvatarPicker() {
    new PhotoPickDialog(getContext()).setTitleText("选择图片").setOptions(new String[] { "拍照", "相册" }).setListener(new PhotoPickDialog.OnPhotoPickListener()
    {
      // Option 0 goes through the camera permission check first; any other index opens the
      // gallery.
      public void onOptionSelected(int index) {
        if (index == 0)
          requestCameraPermission();
        else
          pickFromGallery();
      }
    }).show();
  }

  private void pickFromGallery()
  {
    // photoUri is created before the pick because the gallery image itself is not modified; it is
    // cropped into this new file.
    photoUri = ImageUtil.createImageUri();
    Intent intent = new Intent("android.intent.action.PICK");
    intent.setType("image/*");
    startActivityForResult(intent, 18);
  }

  private void takePhoto() {
    // Without available storage there is nowhere to put the capture, so a failure toast replaces
    // the camera launch.
    if (UiUtils.isStorageAvailable()) {
      photoUri = ImageUtil.createImageUri();
      Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
      // The output extra makes the camera write the full image to photoUri, which is why
      // onActivityResult reads photoUri rather than the returned intent for code 16.
      intent.putExtra("output", photoUri);
      startActivityForResult(intent, 16);
    }
    else {
      UiUtils.showToast(getContext(), "执行失败");
    }
  }

  private void requestCameraPermission()
  {
    // When the permission is already granted the camera opens at once; otherwise it is requested
    // with code 2 and the camera opens from onRequestPermissionsResult.
    if (ContextCompat.checkSelfPermission(getContext(), "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED)
    {
      // If the system suggests a rationale, a dialog explains it first and requests only when the
      // user taps Allow; Cancel leaves the flow without opening the camera.
      if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), "android.permission.CAMERA"))
      {
        new AlertDialog.Builder(getContext()).setMessage("You need to allow access to Camera").setPositiveButton("Allow", new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            // The fragment's own requestPermissions is used so the result is delivered to this
            // fragment's onRequestPermissionsResult.
            requestPermissions(new String[] { "android.permission.CAMERA" }, 2);
          }
        }).setNegativeButton("Cancel", null).create().show();
      }
      else
      {
        requestPermissions(new String[] { "android.permission.CAMERA" }, 2);
      }
    }
    else
      takePhoto();
  }

  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Only code 2 is handled here; a denial does nothing, and every other code goes to the
    // superclass.
    switch (requestCode) {
    case 2:
      // grantResults is empty when the permission request was interrupted
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        takePhoto(); break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }
}
