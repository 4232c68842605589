package com.cydero.seeklove2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.cj.lib.app.net.NetworkClient;
import com.cydero.seeklove2.adapter.AlbumUserAdapter;
import com.cydero.seeklove2.bean.AlbumUser;
import com.cydero.seeklove2.util.AppHelper;
import com.cydero.seeklove2.util.UiUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The session user's own album (/app/user/photos.php). Cell 0 is the add-photo tile: it picks an
 * image from the gallery and uploads it. Any other cell opens GalleryActivity on that photo; the
 * list is loaded again when the gallery deleted something (result code 1).
 */
public class AlbumActivity extends BaseActivity {

    private static final int REQUEST_PICK = 18;
    private static final int REQUEST_GALLERY = 20;

    /** Element 0 is the placeholder behind the add-photo tile, as AlbumUserAdapter and GalleryActivity expect. */
    private ArrayList<AlbumUser> albums = new ArrayList<>();
    private AlbumUserAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);
        pageName = "我的相册页";
        ((TextView) findViewById(R.id.header_tv_title)).setText("我的相册");
        findViewById(R.id.header_img_btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        albums.add(new AlbumUser());
        adapter = new AlbumUserAdapter(this, albums);
        GridView grid = (GridView) findViewById(R.id.grid_album);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    startActivityForResult(intent, REQUEST_PICK);
                } else {
                    // GalleryActivity drops the placeholder, so its index is one less than the cell's.
                    Intent intent = new Intent(AlbumActivity.this, GalleryActivity.class);
                    intent.putExtra("position", position - 1);
                    intent.putExtra("album", albums);
                    startActivityForResult(intent, REQUEST_GALLERY);
                }
            }
        });
        loadPhotos();
    }

    private NetworkClient.RequestParams userParams(String action) {
        NetworkClient.RequestParams params = new NetworkClient.RequestParams();
        params.putString("uid", String.valueOf(UserSessionManager.getInstance().getUser().getId()));
        params.putString("action", action);
        return params;
    }

    private void loadPhotos() {
        AppHelper.postApi("/app/user/photos.php", userParams("list"), new NetworkClient.ResultCallback<JSONObject>() {
            @Override
            public void onResult(boolean success, JSONObject result) {
                if (!success || result.optInt("code") != 200) {
                    UiUtils.showToast(AlbumActivity.this, success ? result.optString("desc", "服务器异常") : "网络异常");
                    return;
                }
                try {
                    JSONArray msg = result.getJSONObject("data").getJSONArray("msg");
                    List<AlbumUser> photos = new Gson().fromJson(msg.toString(), new TypeToken<List<AlbumUser>>() {
                    }.getType());
                    AlbumUser addTile = albums.get(0);
                    albums.clear();
                    albums.add(addTile);
                    albums.addAll(photos);
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK && resultCode == Activity.RESULT_OK && data != null) {
            uploadPhoto(data.getData());
        } else if (requestCode == REQUEST_GALLERY && resultCode == 1) {
            loadPhotos();
        }
    }

    /** Copies the picked image into the cache and posts it as "image"; the copy is removed after the reply. */
    private void uploadPhoto(Uri uri) {
        final File file = new File(getCacheDir(), "album_upload.jpg");
        NetworkClient.RequestParams params = userParams("upload");
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            out.close();
            params.putFile("image", file);
        } catch (IOException e) {
            e.printStackTrace();
            UiUtils.showToast(this, "无法读取该图片");
            return;
        }
        UiUtils.createLoadingDialog(this).show();
        AppHelper.postApi("/app/user/photos.php", params, new NetworkClient.ResultCallback<JSONObject>() {
            @Override
            public void onResult(boolean success, JSONObject result) {
                UiUtils.dismissLoadingDialog();
                file.delete();
                if (!success) {
                    UiUtils.showToast(AlbumActivity.this, "网络异常");
                } else if (result.optInt("code") != 200 || result.optJSONObject("data") == null
                        || result.optJSONObject("data").optInt("result") != 1) {
                    UiUtils.showToast(AlbumActivity.this, result.optString("desc", "上传照片失败，请重新上传"));
                } else {
                    UiUtils.showToast(AlbumActivity.this, "上传成功，照片审核中");
                    loadPhotos();
                }
            }
        });
    }
}
