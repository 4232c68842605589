/*
 * Plays a VideoOwner's video from a saved local copy, or downloads it with the system
 * DownloadManager, records where it landed and then plays it. Saved locations live in the session
 * preferences as one JSON object under "video_list", keyed by uid_vid. Each instance tracks one
 * download: while its receiver is registered, further calls for uncached videos do nothing. On a
 * completion broadcast the receiver saves the path, notifies the listener, opens the video and
 * unregisters itself.
 */
package com.cydero.seeklove2.util;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.cydero.seeklove2.UserSessionManager;
import com.cydero.seeklove2.bean.VideoOwner;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoDownloader {

	private DownloadReceiver receiver;
	private DownloadManager downloadManager;
	private long downloadId;
	private Context context;
	private VideoOwner owner;
	private DownloadListener listener;

	public interface DownloadListener {
		void onVideoSaved();
	}

	public void download(Context context, VideoOwner owner) {
		this.context = context;
		// The listener is picked up only from a context that implements DownloadListener. It is
		// told once the path has been saved.
		if (context instanceof DownloadListener) {
			listener = (DownloadListener) context;
		}
		// A cached entry is used as is, without checking that the file still exists.
		String oldPath = getCachedPath(owner);
		if (oldPath != null) {
			playVideo(oldPath);
		} else {
			if (receiver == null) {
				this.owner = owner;
				DownloadManager.Request request = new DownloadManager.Request(Uri.parse(owner.getUrl()));
				request.setTitle("下载");
				request.setDescription("视频正在下载中...");
				request.setAllowedOverRoaming(false);
				// The file name adds the title to uid_vid, but the cache key leaves it out, so
				// lookups match on uid and vid alone.
				request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_MOVIES,
						owner.getUid() + "_" + owner.getVid() + "_" + owner.getTitle());
				downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
				downloadId = downloadManager.enqueue(request);
				receiver = new DownloadReceiver();
				IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
				context.registerReceiver(receiver, filter);
			}
		}
	}

	/**
	 * path is the string form of a URI, so it is parsed directly. The Activity is started from the
	 * context of the most recent download call.
	 */
	private void playVideo(String path) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(path), "video/*");
		context.startActivity(intent);
	}

	private String getCachedPath(VideoOwner owner) {
		UserSessionManager sessionManager = UserSessionManager.getInstance();
		String jsonStr = sessionManager.getPrefs().getString("video_list", null);
		if (jsonStr != null) {
			try {
				JSONObject json = new JSONObject(jsonStr);
				String key = owner.getUid() + "_" + owner.getVid();
				// optString with a null fallback returns null for a missing key, which sends
				// download to the network path.
				return json.optString(key, null);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	private void saveCachedPath(String path) {
		UserSessionManager sessionManager = UserSessionManager.getInstance();
		SharedPreferences sharedPreferences = sessionManager.getPrefs();
		JSONObject json = new JSONObject();
		// Existing entries are kept by parsing the stored object and adding one key; an existing
		// key is overwritten.
		String jsonStr = sharedPreferences.getString("video_list", null);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (jsonStr == null) {
			try {
				String key = owner.getUid() + "_" + owner.getVid();
				json.put(key, path);
				editor.putString("video_list", json.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			try {
				json = new JSONObject(jsonStr);
				String key = owner.getUid() + "_" + owner.getVid();
				json.put(key, path);
				editor.putString("video_list", json.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// apply writes asynchronously and runs even when parsing failed. In that case nothing new
		// is stored, but the listener is still notified.
		editor.apply();
		if (listener != null) {
			listener.onVideoSaved();
		}
	}

	private class DownloadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
				long enqueueId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				if (downloadId == enqueueId) {
					DownloadManager.Query query = new DownloadManager.Query();
					query.setFilterById(enqueueId);
					Cursor cursor = downloadManager.query(query);
					// An empty cursor, for example when the download was removed before the query,
					// skips both saving and playing.
					if (cursor.moveToFirst()) {
						String path = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
						if (path != null) {
							saveCachedPath(path);
							playVideo(path);
						}
					}
					cursor.close();
				}
				// Runs for any completion broadcast that reaches this receiver, whether or not the
				// ID matched. Clearing receiver lets the next download call enqueue again.
				context.unregisterReceiver(this);
				receiver = null;
			}
		}
	}
}
