/*
 * Backs a swipeable list of chat conversations, showing the users of mainUsers first and then
 * those of extraUsers as one index range. Each row is inflated once in generateView with a view
 * holder in its tag and rebound in fillValues. fillValues sets the swipe edges by editMode, shows
 * selection from selectedIds or selectAll, and wires taps on the select area, the delete area and
 * the avatar. selectedIds is shared state that fillValues, toggleSelect, the swipe close listener
 * and setSelectAll all change, and getSelectedIds hands out that same set. setEditMode and
 * setSelectAll change a flag, then call notifyDataSetChanged so every visible row is rebound.
 */
package com.cydero.seeklove2.adapter;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydero.seeklove2.MainActivity;
import com.cydero.seeklove2.R;
import com.cydero.seeklove2.UserDetailsActivity;
import com.cydero.seeklove2.UserSessionManager;
import com.cydero.seeklove2.application.LokApp;
import com.cydero.seeklove2.bean.ChatMessage;
import com.cydero.seeklove2.bean.ChatUser;
import com.cydero.seeklove2.fragment.MailFragment;
import com.cydero.seeklove2.util.ImageUtil;
import com.cydero.seeklove2.util.UiUtils;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MailAdapter extends BaseSwipeAdapter {

	/**
	 * Both lists are kept by reference, so getCount and getItem read them live and see the
	 * caller's changes after the next notifyDataSetChanged.
	 */
	private ArrayList<ChatUser> mainUsers;
	private ArrayList<ChatUser> extraUsers;

	private boolean editMode;
	private boolean selectAll;
    /**
     * Ids of ticked users, keyed by ChatUser.mId rather than by position, so a selection stays
     * with the user when rows shift.
     */
    private Set<Integer> selectedIds;
	private MailFragment mailFragment;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd");
	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	private SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Last tap time per list position, read and overwritten by isDoubleClick.
	 */
	private Map<Integer, Long> lastClickTimes = new HashMap<Integer, Long>();

	public MailAdapter(ArrayList<ChatUser> mainUsers, ArrayList<ChatUser> extraUsers, MailFragment mailFragment) {
		this.mainUsers = mainUsers;
		this.extraUsers = extraUsers;
		this.mailFragment = mailFragment;
		this.selectedIds = new HashSet<Integer>();
	}

	@Override
	public int getCount() {
		// Rows 0 to mainUsers.size()-1 are main users and the rest are extra users; for example, 3
		// main and 2 extra users give 5 rows.
		return mainUsers.size() + extraUsers.size();
	}

	@Override
	public Object getItem(int position) {
		// For example, with 3 main users, position 4 maps to extraUsers index 1.
		if (position >= mainUsers.size()) {
			return extraUsers.get(position - mainUsers.size());
		}
		return mainUsers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getSwipeLayoutResourceId(int position) {
		// The id of the SwipeLayout inside each row's layout, which the swipe base class uses to
		// find it.
		return R.id.swipe;
	}

	@Override
	public View generateView(int position, ViewGroup viewGroup) {
		LayoutInflater inflater = LayoutInflater.from(LokApp.getInstance());
		View view = inflater.inflate(R.layout.fragment_mail_list_item, viewGroup, false);
		// The holder caches the child views so fillValues can rebind a reused row without looking
		// them up again.
		view.setTag(new MailViewHolder(view));
		return view;
	}

	@Override
	public void fillValues(int position, View view) {
		final MailViewHolder holder = (MailViewHolder) view.getTag();
		final ChatUser user = (ChatUser) getItem(position);
		// fillValues runs on every bind of a new or reused row, so each view state and listener is
		// set again here rather than once in generateView.
		holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
		// The listener of the row's earlier binding goes, so a close reports only the user now shown.
		holder.swipeLayout.removeSwipeListener(holder.swipeListener);
		holder.swipeLayout.addSwipeListener(holder.swipeListener = new SimpleSwipeListener() {

			@Override
			public void onClose(SwipeLayout layout) {
				super.onClose(layout);
				// Closing a row's swipe drops its user from the selection and resets the tick
				// icon, and the fragment's enterEditMode is called on every close.
				if (isSelected(user.mId)) {
					holder.selectButton.setImageResource(R.drawable.ic_mail_item_choose_nor);
					selectedIds.remove(user.mId);
				}
				mailFragment.enterEditMode();
			}
		});

		// In edit mode the left area becomes the drag target but left swiping is turned off;
		// otherwise all swiping is disabled and the right area is attached as the drag target.
		if (editMode) {
			holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.leftView);
			holder.swipeLayout.setLeftSwipeEnabled(false);
		} else {
			holder.swipeLayout.setSwipeEnabled(false);
			holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.rightView);
		}
		
		// Each bind shows this row's selection: selected under selectAll or when its id was toggled
		// on by tapping, which a later bind keeps.
		if (selectAll || isSelected(user.mId)) {
			holder.selectButton.setImageResource(R.drawable.ic_mail_item_choose_sel);
			selectedIds.add(user.mId);
		} else {
			holder.selectButton.setImageResource(R.drawable.ic_mail_item_choose_nor);
			selectedIds.remove(user.mId);
		}
		
		// Tapping the left area flips this user's selection through toggleSelect, which also
		// reports the select state to the chat manager.
		holder.leftView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				toggleSelect(user.mId, holder.selectButton);
			}
		});
		// The session user's id is read once per bind and passed along with the row user's id to
		// removeChat.
		final int id = UserSessionManager.getInstance().getUser().getId();
		holder.rightView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mailFragment.removeChat(id,user.mId);
				
				// After removal the rows are rebound and the unread total drops by this row's
				// count; for example, a row with 4 unread lowers it by 4.
				notifyDataSetChanged();
				((MainActivity) mailFragment.getActivity()).getChatManager().adjustUnread(-user.mUnreadNum);
				
			}
		});
		holder.headImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				// The user id reaches the details page as a string extra under USER_ID.
				bundle.putString("USER_ID",  user.mId + "");
				UiUtils.startActivity(mailFragment.getContext(), UserDetailsActivity.class, bundle);
			}
		});
		ImageUtil.displaySimpleImage(user.mHeadImageUrl, holder.headImage, R.drawable.bg_user_head_placeholder);
		// A count of zero or less hides the badge but keeps its space, because INVISIBLE is used
		// rather than GONE.
		if (user.mUnreadNum > 0) {
			holder.unreadText.setVisibility(View.VISIBLE);
			holder.unreadText.setText(user.mUnreadNum + "");
		} else {
			holder.unreadText.setVisibility(View.INVISIBLE);
		}
		holder.nicknameText.setText(user.mNickname);
		// A user with no messages shows a fixed placeholder text in both the message and the time
		// fields.
		if (user.mMsgList.size() == 0) {
			holder.lastMsgText.setText("异常");
			holder.timeText.setText("异常");
		} else {
			// The newest message is the last one in mMsgList. Voice and picture messages show a
			// fixed bracketed label instead of their content, and any other content is parsed as
			// HTML.
			ChatMessage lastMsg = user.mMsgList.get(user.mMsgList.size() - 1);

			String content = lastMsg.mContent;
			if (lastMsg.isVoice()) {
				content = "[语音]";
			} else if (lastMsg.isPicture()) {
				content = "[图片]";
			}
			holder.lastMsgText.setText(Html.fromHtml(content));
			holder.timeText.setText(formatTime(lastMsg.mTime));
		}

		// 如果是VIP，显示VIP标签
		if (user.mIsVip) {
			holder.vipTag.setVisibility(View.VISIBLE);
		} else {
			holder.vipTag.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Flips one id in selectedIds and its icon. It then tells the chat manager whether anything is
	 * still selected, but only if a main activity is registered in LokApp.
	 */
	private void toggleSelect(int targetId, ImageView imgButton) {
		if (isSelected(targetId)) {
			imgButton.setImageResource(R.drawable.ic_mail_item_choose_nor);
			selectedIds.remove(targetId);
		} else {
			imgButton.setImageResource(R.drawable.ic_mail_item_choose_sel);
			selectedIds.add(targetId);
		}
		if (LokApp.getInstance().getMainActivity() != null) {
			LokApp.getInstance().getMainActivity().getChatManager().setSelectState(selectedIds.size() > 0);
		}
	}

	private boolean isSelected(int targetId) {
		return selectedIds.contains(targetId);
	}

	/**
	 * Shows HH:mm for a time today and MM-dd otherwise; for example, 09:05 today shows 09:05,
	 * while 09:05 on an earlier day shows its month and day.
	 */
	private String formatTime(long time) {
		return isToday(time) ? timeFormat.format(new Date(time)) : dateFormat.format(new Date(time));
	}

	/**
	 * Compares the yyyy-MM-dd strings of now and the given time. Example: "2024-05-14" equals
	 * "2024-05-14", so it returns true; the same day of an earlier year does not.
	 */
	private boolean isToday(long time) {
		String now = dayFormat.format(new Date());
		String day = dayFormat.format(new Date(time));
		return now.equals(day);
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();

	}
	
	public boolean isEditMode() {
		return editMode;
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
		notifyDataSetChanged();
	}

	/**
	 * Returns true when this position was last tapped at most 500 ms ago, and records the current
	 * time on each call, so three quick taps give false, true, true. A first tap is compared with
	 * 0 and gives false, and a clock set backwards gives a negative gap, which also gives false.
	 */
	public boolean isDoubleClick(int position) {
		long timeInterval = 500;
		long currentTime = System.currentTimeMillis();
		long lastClickTime = lastClickTimes.get(position) == null ? 0 : lastClickTimes.get(position);
		lastClickTimes.put(position, currentTime);
		return currentTime - lastClickTime >= 0 && currentTime - lastClickTime <= timeInterval;
	}

	/**
	 * Clears the selection and, when selecting all, fills selectedIds with the keys of the chat
	 * manager's unread map before rebinding. Rows bound while selectAll is true also add their own
	 * ids. The method returns true on every call.
	 */
	public boolean setSelectAll(boolean selectAll) {
		this.selectAll = selectAll;
		selectedIds.clear();

		if (selectAll) {
			selectedIds.addAll(((MainActivity) mailFragment.getActivity()).getChatManager().getUnreadMap().keySet());
		}
		
		notifyDataSetChanged();
		return true;
	}

	/**
	 * Holds the row's child views and the swipe listener last added to its SwipeLayout, so the
	 * next bind can remove that listener.
	 */
	private static class MailViewHolder {
		SwipeLayout swipeLayout;
		SimpleSwipeListener swipeListener;
		ImageView selectButton;
		ImageView headImage;
		ImageView vipTag;
		TextView nicknameText;
		TextView lastMsgText;
		TextView unreadText;
		TextView timeText;
		View rightView;
		View leftView;

		public MailViewHolder(View view) {
			swipeLayout = (SwipeLayout) view.findViewById(R.id.swipe);
			timeText = (TextView) view.findViewById(R.id.tv_usermail_time);
			lastMsgText = (TextView) view.findViewById(R.id.tv_usermail_last_msg);
			nicknameText = (TextView) view.findViewById(R.id.tv_usermail_nickname);
			unreadText = (TextView) view.findViewById(R.id.tv_usermail_unread_num);
			headImage = (ImageView) view.findViewById(R.id.img_usermail_head);
			vipTag = (ImageView) view.findViewById(R.id.img_usermail_head_vip_tag);
			selectButton = (ImageView) view.findViewById(R.id.btn_mail_item_sel);
			rightView = view.findViewById(R.id.swipe_right);
			leftView = view.findViewById(R.id.swipe_left);
		}
	}

    /**
     * Returns the live set rather than a copy, so callers see later changes and their own changes
     * reach this adapter.
     */
    public Set<Integer> getSelectedIds() {
		return selectedIds;
    }
}
