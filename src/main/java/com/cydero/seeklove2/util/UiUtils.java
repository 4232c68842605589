package com.cydero.seeklove2.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.cj.lib.app.core.AppCore;
import com.cydero.seeklove2.R;
import com.cydero.seeklove2.UserSessionManager;
import com.cydero.seeklove2.widget.LoadingDialog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class UiUtils {

    /**
     * One background thread, so saves and database writes run in the order they are queued.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private static Dialog loadingDialog;

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns a loading dialog that is not shown yet. It becomes the dialog that
     * dismissLoadingDialog closes; a loading dialog still open from before is closed first.
     */
    public static Dialog createLoadingDialog(Context context) {
        // Only one loading dialog is tracked at a time.
        dismissLoadingDialog();
        loadingDialog = new LoadingDialog(context);
        return loadingDialog;
    }

    public static void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // Cleared even when the dialog is not showing, so a later call does nothing.
        loadingDialog = null;
    }

    /**
     * Starts the activity with the bundle as extras (may be null). A context that is not an
     * Activity starts it in a new task.
     */
    public static void startActivity(Context context, Class<?> cls, Bundle bundle) {
        Intent intent = new Intent(context, cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        if (!(context instanceof Activity)) {
            // The platform refuses to start an activity from a non-Activity context without this
            // flag.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static int dpToPx(float dp) {
        // Uses the system density, not a context's. Adding 0.5 rounds: 3 dp at density 1.5 is 4.5,
        // so 5 px.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    public static int getColor(int colorRes, Context context) {
        return ContextCompat.getColor(context, colorRes);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static float getScreenDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static String getDeviceName() {
        return Build.MODEL;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * This app's version code, read through the context AppCore holds.
     */
    public static int getVersionCode() {
        try {
            return getVersionCode(AppCore.getInstance().getContext());
        } catch (PackageManager.NameNotFoundException e) {
            // 0 means the version could not be read.
            return 0;
        }
    }

    public static int getVersionCode(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    }

    public static String getVersionName(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }

    /**
     * The API host setting (string resource api_host).
     */
    public static String getApiHost(Context context) {
        return context.getString(R.string.api_host);
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static void hideKeyboard(Activity activity, IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(windowToken, 0);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network, getActiveNetworkInfo returns null and the result is false.
        return info != null && info.isConnected();
    }

    /**
     * True when external storage is mounted writable (camera pictures are saved there).
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Available memory in MB.
     */
    public static long getFreeMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        // availMem is in bytes. Dividing by 1048576 truncates, so under 1 MB reads as 0.
        return info.availMem / (1024 * 1024);
    }

    /**
     * The gender icon (2 = female, any other value = male) with its bounds set, ready for
     * setCompoundDrawables.
     */
    public static Drawable getSexDrawable(Context context, int sex) {
        Drawable drawable = ContextCompat.getDrawable(context,
                sex == 2 ? R.drawable.ic_home_female : R.drawable.ic_home_male);
        // setCompoundDrawables draws nothing unless the drawable has bounds.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        return drawable;
    }

    /**
     * The status bar height in px, below which heads-up notifications are placed.
     */
    public static int getStatusBarHeight(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        // 0 when the platform has no such dimen.
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    public static void removeOnGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }

    /**
     * Puts the default notification preference (every option on) into the account JSON and
     * stores the account under the current uid in the session prefs.
     */
    public static void saveDefaultPreference(JSONObject account) throws JSONException {
        JSONObject preference = new JSONObject();
        preference.put("new_message", true);
        preference.put("vibration", true);
        preference.put("voice", true);
        preference.put("quit_message", true);
        // Any preference already in the account is replaced.
        account.put("preference", preference);
        SharedPreferences.Editor editor = UserSessionManager.getInstance().getPrefs().edit();
        // The key is the current user's id as a string, so this needs a logged-in user.
        editor.putString(String.valueOf(UserSessionManager.getInstance().getUser().getId()), account.toString());
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    /**
     * Shows the VIP privilege description, the same dialog MembershipActivity opens. The
     * privilege rows carry no data of their own, so every position shows it.
     */
    public static void showPrivilegeDetail(Context context, int position) {
        final Dialog dialog = new Dialog(context, R.style.DialogTheme);
        dialog.setCancelable(true);
        // The same layout as the membership screen, so changes there show here too.
        dialog.setContentView(R.layout.activity_membership_privilege);
        dialog.findViewById(R.id.iv_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
