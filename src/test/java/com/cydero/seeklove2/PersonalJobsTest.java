/*
 * Robolectric tests that drive the personal tab of the main screen and the screens it opens,
 * checked against the test server's records and the session user. The private helpers reach that
 * tab with the started-activity queue drained, fetch the next activity started for a result, and
 * read, click or wait on the newest dialog. Activity results are fed back by hand through
 * receiveResult. Each test therefore plays both the app and the system screens it calls, such as
 * the gallery, the camera and the crop.
 */
package com.cydero.seeklove2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.webkit.WebView;

import com.cydero.seeklove2.widget.TimerButton;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/** The personal tab and what it opens: avatar, profile editing, signature, requirements, phone check, settings. */
public class PersonalJobsTest extends AppTestCase {

    /**
     * Opens the main screen on the personal tab. Idling the main looper runs the work the click
     * posted. The empty loop then pops each queued start, because getNextStartedActivity removes
     * what it returns, so later reads see only the starts caused by the test.
     */
    private MainActivity personalTab() {
        MainActivity main = open(MainActivity.class, new Intent());
        click(main, R.id.ll_setting);
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // drop whatever the main screen started on its own
        }
        return main;
    }

    /**
     * Returns the next intent started for a result. The one-element array carries the value out of
     * the anonymous Callable, since a captured local must be final. It holds the last value read,
     * which is non-null once the condition given to await has returned true.
     */
    private ShadowActivity.IntentForResult nextForResult(final Activity activity) {
        final ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(activity).getNextStartedActivityForResult();
                return next[0] != null;
            }
        });
        return next[0];
    }

    /**
     * Reads text from the most recent dialog; it throws a NullPointerException if no dialog was
     * shown or the id is not in it.
     */
    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private static void dialogClick(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    /**
     * Matching the exact message keeps an earlier dialog, or one with other text, from satisfying
     * the wait.
     */
    private void awaitDialog(final String message) {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.tv_msg) != null
                        && message.equals(dialogText(R.id.tv_msg));
            }
        });
    }

    @Test
    public void personalTabShowsMyStateAndOpensEachRow() {
        loginAs(10002, "654321");
        MainActivity main = personalTab();
        assertEquals("林夕", text(main, R.id.tv_personal_nick));
        assertEquals("ID:10002", text(main, R.id.tv_personal_id));
        assertEquals("已开通", text(main, R.id.tv_vip_msg));
        assertEquals("已验证", text(main, R.id.tv_mobile_verify_msg));
        click(main, R.id.ll_personal_phone_check);
        // For this verified account the phone row answers with this toast.
        awaitToast("手机号码已验证通过");
        // The rows and screens arrays are parallel: a click on rows[i] must start screens[i], so
        // both arrays must keep the same order and length.
        int[] rows = {R.id.rl_parent_visitor, R.id.rl_parent_follower, R.id.rl_parent_info, R.id.rl_parent_photos,
                R.id.rl_parent_require, R.id.rl_parent_settings, R.id.ll_personal_vip};
        Class<?>[] screens = {AboutVisitorActivity.class, AboutFollowActivity.class, PersonalActivity.class,
                AlbumActivity.class, AboutFriendActivity.class, SettingActivity.class, MembershipActivity.class};
        for (int i = 0; i < rows.length; i++) {
            click(main, rows[i]);
            // Each read pops one start, so a row that started two screens would leave the extra
            // one for the next row's check.
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void avatarFromGalleryIsCroppedUploadedAndChecking() throws Exception {
        loginAs(10001, "123456");
        MainActivity main = personalTab();
        click(main, R.id.img_personal_user_photo);
        // The photo click opens a chooser dialog, and its gallery entry must start an ACTION_PICK
        // for a result.
        dialogClick(R.id.tv_pick_photo);
        ShadowActivity.IntentForResult pick = nextForResult(main);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Plays the gallery answering OK with a content URI; the next request expected is the
        // crop.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/1")));
        cropAndUpload(main);
        awaitToast("头像上传成功");
        // After the upload, the server shows status 1 and the status badge on the tab is visible.
        assertEquals("1", server.user(10001).getString("head_image_status"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.img_personal_photo_status).getVisibility());
        // The session avatar is checked by waiting until it matches the server's head_image URL,
        // not at once.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return server.user(10001).getString("head_image").equals(UserSessionManager.getInstance().getUser().getAvatarUrl());
            }
        });
    }

    @Test
    public void avatarFromCameraAsksThePermissionThenShoots() throws Exception {
        // Set before the click so that the camera branch sees mounted external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        loginAs(10001, "123456");
        MainActivity main = personalTab();
        click(main, R.id.img_personal_user_photo);
        dialogClick(R.id.tv_take_photo);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // The permission request is also recorded as an intent started for a result. This read
        // consumes it, so the next read returns the camera intent.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextForResult(main).intent.getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Grant result 0 equals PackageManager.PERMISSION_GRANTED. The callback is called by hand
        // because no system dialog answers it here.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
        ShadowActivity.IntentForResult shot = nextForResult(main);
        assertEquals("android.media.action.IMAGE_CAPTURE", shot.intent.getAction());
        // The camera answers OK with no data intent, and the flow must still go on to the crop.
        shadowOf(main).receiveResult(shot.intent, Activity.RESULT_OK, null);
        cropAndUpload(main);
        awaitToast("头像上传成功");
        assertEquals("1", server.user(10001).getString("head_image_status"));
    }

    /** Plays the system crop: writes a picture where the app asked, and answers OK. */
    private void cropAndUpload(MainActivity main) throws Exception {
        // The crop request must ask for outputX 600 and name an output URI, and the picture is
        // written to that URI's path.
        ShadowActivity.IntentForResult crop = nextForResult(main);
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(600, crop.intent.getIntExtra("outputX", 0));
        File out = new File(((Uri) crop.intent.getParcelableExtra("output")).getPath());
        // Creates any missing parent folders so that the stream can open the file.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // Writes a 60 by 60 JPEG at quality 90 before the result is sent, so the file exists
            // when the app handles the OK.
            Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, stream);
        }
        // The picture travels through the file, so the result intent is empty.
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
    }

    @Test
    public void editProfileWithDialogsAndSave() throws Exception {
        loginAs(10001, "123456");
        PersonalActivity personal = open(PersonalActivity.class, new Intent());
        // Checked before any edit: the income row shows the label for the stored code.
        assertEquals("5000-10000", text(personal, R.id.tv_info_income));
        click(personal, R.id.tv_info_nick);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edt_nick)).setText("小雨点");
        dialogClick(R.id.dialog_confirm);
        // The QQ dialog sets both the number and who may see it. The VIP option shows VIP in the
        // row and is saved as qq_show 1.
        click(personal, R.id.rl_qq);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edt_contact)).setText("12345678");
        ((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.rdo_contact_vip)).setChecked(true);
        dialogClick(R.id.dialog_confirm);
        assertEquals("VIP", text(personal, R.id.tv_contact_qq));
        click(personal, R.id.tv_details_birthday);
        ((DatePicker) ShadowDialog.getLatestDialog().findViewById(R.id.date_picker)).updateDate(1999, 4, 6);
        dialogClick(R.id.dialog_confirm);
        // AccountJobsTest.pick is given wheel indexes. Here living place gets 4 and 1, and income
        // gets index 4, which the server then stores as income 5.
        AccountJobsTest.pick(personal, R.id.tv_info_living_place, 4, 1);
        AccountJobsTest.pick(personal, R.id.tv_info_income, 4);
        // The header confirm saves every edit at once; the server record is read only after the
        // success dialog is up.
        click(personal, R.id.header_tv_confirm);
        awaitDialog("您的个人资料编辑成功！");

        JSONObject stored = server.user(10001);
        assertEquals("小雨点", stored.getString("nickname"));
        assertEquals("12345678", stored.getString("qq"));
        assertEquals("1", stored.getString("qq_show"));
        assertEquals("1999-05-06", stored.getJSONObject("ext").getString("birthday"));
        assertEquals("杭州", stored.getString("city"));
        assertEquals("5", stored.getString("income"));
        assertEquals("小雨点", text(personal, R.id.header_tv_title));
        // The session nickname is checked by waiting for it, not at once.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "小雨点".equals(UserSessionManager.getInstance().getUser().getNickName());
            }
        });
        // Leaving the editor sets result code 34, with the new nickname under nick_name, for the
        // screen that opened it.
        personal.onBackPressed();
        assertEquals(34, shadowOf(personal).getResultCode());
        assertEquals("小雨点", shadowOf(personal).getResultIntent().getStringExtra("nick_name"));
    }

    @Test
    public void signatureSavesAndComesBack() throws Exception {
        loginAs(10001, "123456");
        PersonalActivity personal = open(PersonalActivity.class, new Intent());
        click(personal, R.id.tv_signature);
        // The signature row starts its editor for a result, and the test opens that screen itself
        // with the same intent.
        ShadowActivity.IntentForResult asked = nextForResult(personal);
        SignatureActivity signature = open(SignatureActivity.class, asked.intent);
        EditText edit = (EditText) signature.findViewById(R.id.editTxt_sign_content);
        assertEquals(server.user(10001).getString("signature"), edit.getText().toString());
        // Clearing the text shows 150 left, and typing five characters drops it to 145, so the
        // counter shows the characters remaining out of 150.
        click(signature, R.id.img_sign_content_del);
        assertEquals("150", text(signature, R.id.tv_sign_content_num));
        edit.setText("周末爱爬山");
        assertEquals("145", text(signature, R.id.tv_sign_content_num));
        // The test waits for result code 33 before it checks the stored signature, so the server
        // is read after the screen has set its result.
        click(signature, R.id.tv_top_right);
        final ShadowActivity shadow = shadowOf(signature);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadow.getResultCode() == 33;
            }
        });
        assertEquals("周末爱爬山", server.user(10001).getString("signature"));
        // Delivers the result back to the profile editor by hand, as the system would when the
        // signature screen closes.
        shadowOf(personal).receiveResult(asked.intent, 33, shadow.getResultIntent());
        assertEquals("周末爱爬山", text(personal, R.id.tv_signature));
    }

    @Test
    public void templatePickedFromTheListOfMySex() {
        // Account 10005 gets a list of 4 templates. Clicking position 1 returns the second entry's
        // text under the template extra, with RESULT_OK.
        loginAs(10005, "333333");
        TemplateActivity template = open(TemplateActivity.class, new Intent());
        ListView list = (ListView) template.findViewById(R.id.refresh_list_view);
        assertEquals(4, list.getAdapter().getCount());
        list.performItemClick(null, 1, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(template).getResultCode());
        assertEquals("想找个人一起吃火锅", shadowOf(template).getResultIntent().getStringExtra("template"));
    }

    @Test
    public void partnerRequirementsLoadAndSave() throws Exception {
        loginAs(10001, "123456");
        final AboutFriendActivity friend = open(AboutFriendActivity.class, new Intent());
        // The fields are read only once the container becomes visible, which marks the end of the
        // load.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return friend.findViewById(R.id.ll_friend_container).getVisibility() == View.VISIBLE;
            }
        });
        // The loaded values show age as a range, place as province|city, height as a lower bound,
        // and education as a label.
        assertEquals("25 岁~32 岁", text(friend, R.id.tv_require_age));
        assertEquals("广东|深圳", text(friend, R.id.tv_require_place));
        assertEquals("172 cm以上", text(friend, R.id.tv_require_height));
        assertEquals("本科", text(friend, R.id.tv_require_education));
        // age: no lower limit, at most 30 (the second wheel lists "不限" then every age)
        AccountJobsTest.pick(friend, R.id.rl_require_age, 0, 13);
        assertEquals("30 岁以下", text(friend, R.id.tv_require_age));
        // Education index 0 is saved as code 0.
        AccountJobsTest.pick(friend, R.id.rl_require_education, 0);
        click(friend, R.id.footer_btn_confirm);
        awaitDialog("您的征友条件已设置成功！");
        JSONObject stored = server.user(10001);
        // Ranges are saved as lower|upper with an empty side for no limit: age becomes |30, and
        // height stays 172| with no upper bound.
        assertEquals("|30", stored.getString("want_age"));
        assertEquals("广东|深圳", stored.getString("want_place"));
        assertEquals("172|", stored.getString("want_height"));
        assertEquals("0", stored.getString("want_education"));
        // Place and income were not touched, so they keep the loaded values.
        assertEquals("3", stored.getString("want_income"));
    }

    @Test
    public void phoneVerifiedWithTheSmsCode() throws Exception {
        loginAs(10001, "123456");
        MobileVerifyActivity verify = open(MobileVerifyActivity.class, new Intent());
        ((EditText) verify.findViewById(R.id.edt_mobile_verify_num)).setText("13912345678");
        // Asking for a code turns the button into a countdown, and the button stays disabled while
        // the countdown runs.
        click(verify, R.id.btn_mobile_verify_begin);
        final TimerButton timer = (TimerButton) verify.findViewById(R.id.btn_mobile_verify_begin);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return timer.getText().toString().endsWith("秒后可重新获取");
            }
        });
        assertFalse(timer.isEnabled());
        ((EditText) verify.findViewById(R.id.edt_mobile_verify_code)).setText(server.smsCode("13912345678"));
        click(verify, R.id.btn_mobile_verify_ok);
        awaitDialog("您的手机号码验证成功！");
        assertEquals("1", server.user(10001).getString("is_binding"));
        // Confirming the success dialog finishes the screen with RESULT_OK, and the session user
        // also has is_binding 1.
        dialogClick(R.id.tv_dialog_confirm);
        assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());
        assertEquals("1", UserSessionManager.getInstance().getUser().getIsBinding());
    }

    @Test
    public void phoneVerifyLeftByEitherBackReportsNoSuccess() {
        // No login here. Both the header back button and the system back key must finish the
        // screen with RESULT_CANCELED.
        MobileVerifyActivity verify = open(MobileVerifyActivity.class, new Intent());
        click(verify, R.id.header_img_btn_back);
        assertTrue(verify.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(verify).getResultCode());
        verify = open(MobileVerifyActivity.class, new Intent());
        verify.onBackPressed();
        assertTrue(verify.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(verify).getResultCode());
    }

    @Test
    public void settingsTogglesAreKeptPerUser() {
        loginAs(10001, "123456");
        SettingActivity setting = open(SettingActivity.class, new Intent());
        // The account row ends with the user id.
        assertTrue(text(setting, R.id.setting_account).endsWith("10001"));
        // Turning vibration off hides its icon. Reopening the screen shows the choice was stored,
        // while voice stays on.
        click(setting, R.id.setting_vibration);
        assertEquals(View.INVISIBLE, setting.findViewById(R.id.setting_vibration_iv).getVisibility());
        setting = open(SettingActivity.class, new Intent());
        assertEquals(View.INVISIBLE, setting.findViewById(R.id.setting_vibration_iv).getVisibility());
        assertEquals(View.VISIBLE, setting.findViewById(R.id.setting_voice_iv).getVisibility());
        // A different account still starts with vibration on, so the setting is kept per user, not
        // per device.
        loginAs(10003, "111111");
        setting = open(SettingActivity.class, new Intent());
        assertEquals(View.VISIBLE, setting.findViewById(R.id.setting_vibration_iv).getVisibility());
    }

    @Test
    public void changePassword() throws Exception {
        loginAs(10001, "123456");
        ModifyPwdActivity modify = open(ModifyPwdActivity.class, new Intent());
        assertEquals("10001", text(modify, R.id.tv_modify_id));
        ((EditText) modify.findViewById(R.id.edtTxt_modify_old_pwd)).setText("123456");
        ((EditText) modify.findViewById(R.id.edtTxt_modify_new_pwd_one)).setText("abc789");
        ((EditText) modify.findViewById(R.id.edtTxt_modify_new_pwd_two)).setText("abc789");
        click(modify, R.id.btn_modify_submit);
        awaitDialog("您的新密码修改成功！");
        // After submitting, the server's password field holds the new value.
        assertEquals("abc789", server.user(10001).getString("password"));
        // Confirming the success dialog closes the screen.
        dialogClick(R.id.tv_dialog_confirm);
        assertTrue(modify.isFinishing());
    }

    @Test
    public void feedbackUnderTenCharactersIsRefused() {
        loginAs(10001, "123456");
        FeedBackActivity feedback = open(FeedBackActivity.class, new Intent());
        ((EditText) feedback.findViewById(R.id.edt_suggest_message)).setText("太慢了");
        ((EditText) feedback.findViewById(R.id.edt_suggest_contact)).setText("13912345678");
        // The three-character message is refused with a toast; the longer one that follows is
        // accepted and thanked in a dialog.
        click(feedback, R.id.footer_btn_confirm);
        awaitToast("反馈意见字数不少于10个");
        ((EditText) feedback.findViewById(R.id.edt_suggest_message)).setText("聊天页面打开有点慢，希望改进");
        click(feedback, R.id.footer_btn_confirm);
        awaitDialog("非常感谢您宝贵的意见！");
    }

    @Test
    public void aboutShowsTheVersionAndActivitiesLoadTheServerPage() throws Exception {
        loginAs(10001, "123456");
        SettingActivity setting = open(SettingActivity.class, new Intent());
        click(setting, R.id.setting_about);
        AboutUsActivity about = follow(AboutUsActivity.class);
        android.content.pm.PackageInfo info = about.getPackageManager().getPackageInfo(about.getPackageName(), 0);
        // The version label is V, then versionName, an underscore and versionCode, read from the
        // package manager.
        assertEquals("V" + info.versionName + "_" + info.versionCode, text(about, R.id.txt_about_ver));
        click(setting, R.id.setting_active);
        ActivitiesActivity activities = follow(ActivitiesActivity.class);
        // The activities page loads over http from the server host at /app/misc/activity.php.
        assertEquals("http://" + server.host() + "/app/misc/activity.php",
                shadowOf((WebView) activities.findViewById(R.id.web_activities)).getLastLoadedUrl());
    }

    @Test
    public void clearCacheThenLogOutBackToNav() throws Exception {
        loginAs(10001, "123456");
        SettingActivity setting = open(SettingActivity.class, new Intent());
        // Plants a cached video-list entry in the preferences so the clear has something to
        // remove.
        UserSessionManager.getInstance().getPrefs().edit().putString("video_list", "{\"10001_1\":\"x\"}").commit();
        click(setting, R.id.setting_clear_cache);
        // In this dialog the view with the cancel id carries the confirm label, so clicking it
        // runs the clear.
        assertEquals("确认", dialogText(R.id.tv_dialog_cancel));
        dialogClick(R.id.tv_dialog_cancel);
        awaitToast("缓存清除成功");
        // After the clear, the size label reads 0.0KB and the video_list key is gone from the
        // preferences.
        assertEquals("0.0KB", text(setting, R.id.setting_clear_cache_tv));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return UserSessionManager.getInstance().getPrefs().getString("video_list", null) == null;
            }
        });
        // Logging out opens the navigation screen, finishes the settings screen, and blanks
        // session_id in the server record.
        click(setting, R.id.setting_logout);
        follow(NavActivity.class);
        assertTrue(setting.isFinishing());
        assertEquals("", server.user(10001).getString("session_id"));
    }
}
