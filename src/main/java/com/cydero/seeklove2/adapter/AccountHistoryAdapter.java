/*
 * Lists saved account ids in a popup list and lets the user delete one. The ids come from the
 * constructor's set and are kept in the set's iteration order. Each row maps its position to the
 * mirrored index, so the last element is shown first. Pressing a row's delete icon does three
 * things in order: it drops the id from the in-memory list, refreshes the list, and then rewrites
 * the stored JSON history on a background executor.
 */
package com.cydero.seeklove2.adapter;

import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cj.lib.app.util.Logger;
import com.cj.xinhai.show.pay.common.PayEventReporter;
import com.cydero.seeklove2.R;
import com.cydero.seeklove2.UserSessionManager;
import com.cydero.seeklove2.application.LokApp;
import com.cydero.seeklove2.util.UiUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountHistoryAdapter extends BaseAdapter{

	/**
	 * Backing ids in the set's iteration order, read from the end. For example, with [5, 8, 9],
	 * position 0 shows 9.
	 */
	private ArrayList<Integer> accountIds;

	public AccountHistoryAdapter(Set<Integer> accountSet) {
		accountIds = new ArrayList<Integer>(accountSet);
	}
	
	@Override
	public int getCount() {
		return accountIds.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Mirrors the position the same way getView does, so the id returned is the uid shown in
		// that row, not the position.
		int index = getCount() - 1 - position;
		return accountIds.get(index);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AccountViewHolder viewHolder;
		if (null == convertView) {
			convertView = LayoutInflater.from(LokApp.getInstance()).inflate(R.layout.popwin_item, parent, false);
			viewHolder = new AccountViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (AccountViewHolder)convertView.getTag();
		}
		// index and uid are captured when the row is bound. The click handler uses those same
		// values for the list removal and for the stored-history removal.
		final int index  = getCount() - 1 - position;
		final int uid = accountIds.get(index);
		viewHolder.accountText.setText("" + uid);
		viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				accountIds.remove(index);
				// The list refreshes before the stored copy is rewritten on the executor, so the
				// row disappears before the write finishes.
				notifyDataSetChanged();
				removeAccount(uid);
				PayEventReporter
				.logEvent(LokApp.getInstance() ,"AccountHistoryAdapter_delete" ,"账户历史删除");	
			}
		});
		return convertView;
	}
	
	private void removeAccount(final int uid) {
		UiUtils.executor.execute(new Runnable() {
			
			@Override
			public void run() {
				try {
					SharedPreferences prefs = UserSessionManager.getInstance().getPrefs() ;
					SharedPreferences.Editor editor = prefs.edit();
					String accountHistory = prefs.getString("account_history", "[]") ;
					// stored entries hold passwords, so only non-secret details are logged
					Logger.log("*****", "loadAccountHistory");
					// The LinkedHashMap keeps the stored order. If a uid appears twice, the later
					// password wins but the entry keeps its first position, so a rewrite also
					// collapses duplicates.
					LinkedHashMap<Integer, String> accountHistoryMap = new LinkedHashMap<Integer, String>();
					JSONArray accountArray = new JSONArray(accountHistory);
					int length = accountArray.length();
					for (int i = 0; i < length; i++) {
						JSONObject object = accountArray.getJSONObject(i);
						accountHistoryMap.put(object.getInt("uid"), object.getString("password"));
					}
					// Removing an absent uid leaves the map unchanged, and the history is still
					// rewritten.
					accountHistoryMap.remove(uid);
					Logger.log("*****", "accountHistoryMap: " + accountHistoryMap.keySet().toString());
					JSONArray array = new JSONArray();
					Iterator<Map.Entry<Integer, String>> iterator = accountHistoryMap.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry<Integer, String> entry = iterator.next();
						JSONObject object = new JSONObject();
						object.put("uid", entry.getKey());
						object.put("password", entry.getValue());
						array.put(object);
					}
					Logger.log("*****", "saveAccountHistory: " + array.length()) ;
					editor.putString("account_history", array.toString()) ;
					// commit blocks until the write is done. It runs here on the executor thread,
					// not the UI thread, and any failure is only printed.
					editor.commit();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	private static class AccountViewHolder {
		TextView accountText;
		ImageView deleteButton;

		public AccountViewHolder(View convertView) {
			accountText = (TextView)convertView.findViewById(R.id.account);
			deleteButton = (ImageView)convertView.findViewById(R.id.delete);
		}
	}
}
