/*
 * Shows another user's photos in a grid. onCreate builds the title from the intent extras, binds
 * an AlbumRobotAdapter to the photos list and starts the request. The adapter shares that list
 * instance, so the callback refills it in place and then calls notifyDataSetChanged rather than
 * assigning a new list.
 */
package com.cydero.seeklove2;

import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.cj.lib.app.net.NetworkClient;
import com.cydero.seeklove2.adapter.AlbumRobotAdapter;
import com.cydero.seeklove2.bean.AlbumRobot;
import com.cydero.seeklove2.util.AppHelper;
import com.cydero.seeklove2.util.UiUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Another user's album, opened from their profile with the extras userId, userNick and albumNum.
 * The photos come from /app/user/photos.php (action list, user_id) and show blurred in a grid.
 */
public class RobotAlbumActivity extends BaseActivity {

    /**
     * Shared with the adapter, so it must be changed in place and never reassigned.
     */
    private List<AlbumRobot> photos = new ArrayList<>();
    private AlbumRobotAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_robot_album);
        pageName = "TA的相册页";
        // getExtras is dereferenced without a check, so the caller must supply extras. With
        // userNick "小明" and albumNum "5", the title reads "小明的相册(5)".
        Bundle extras = getIntent().getExtras();
        ((TextView) findViewById(R.id.header_tv_title)).setText(
                extras.getString("userNick") + "的相册(" + extras.getString("albumNum") + ")");
        findViewById(R.id.header_img_btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        adapter = new AlbumRobotAdapter(this, photos);
        ((GridView) findViewById(R.id.grid_robot_album)).setAdapter(adapter);
        // Called after the adapter is set, so the callback's notify always has an adapter to
        // refresh.
        loadPhotos(extras.getString("userId"));
    }

    private void loadPhotos(String userId) {
        NetworkClient.RequestParams params = new NetworkClient.RequestParams();
        // uid is the viewer's own id, and user_id is the album owner's.
        params.putString("uid", String.valueOf(UserSessionManager.getInstance().getUser().getId()));
        params.putString("user_id", userId);
        params.putString("action", "list");
        AppHelper.postApi("/app/user/photos.php", params, new NetworkClient.ResultCallback<JSONObject>() {
            @Override
            public void onResult(boolean success, JSONObject result) {
                // One check covers both failures. A server error shows desc or its fallback, and a
                // failed call shows the network text.
                if (!success || result.optInt("code") != 200) {
                    UiUtils.showToast(RobotAlbumActivity.this, success ? result.optString("desc", "服务器异常") : "网络异常");
                    return;
                }
                try {
                    JSONArray msg = result.getJSONObject("data").getJSONArray("msg");
                    // Gson maps each element of data.msg onto AlbumRobot by field name.
                    List<AlbumRobot> list = new Gson().fromJson(msg.toString(), new TypeToken<List<AlbumRobot>>() {
                    }.getType());
                    // Clearing first means a repeat load replaces the photos rather than adding to
                    // them.
                    photos.clear();
                    photos.addAll(list);
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
