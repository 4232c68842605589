/*
 * Shows the mailbox as two header rows for ChatManager's fixed targets above the adapter's chat
 * rows, which refresh rebuilds by splitting ChatManager's targets into an unread list and a read
 * list. onItemClick maps list positions past the headers to adapter indices and opens ChatActivity
 * after clearing unread. The header confirm button toggles edit mode, tracked both in editing and
 * in the adapter's own flag; select all and delete then act on the adapter's selection. Deleting
 * removes a target from ChatManager and both lists at once, and from the chat database on a
 * background executor.
 */
package com.cydero.seeklove2.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cydero.seeklove2.ChatActivity;
import com.cydero.seeklove2.ChatManager;
import com.cydero.seeklove2.MainActivity;
import com.cydero.seeklove2.R;
import com.cydero.seeklove2.UserSessionManager;
import com.cydero.seeklove2.adapter.MailAdapter;
import com.cydero.seeklove2.bean.ChatUser;
import com.cydero.seeklove2.util.ChatDatabase;
import com.cydero.seeklove2.util.UiUtils;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.util.Attributes;

import java.util.ArrayList;

/**
 * 信箱：顶部固定红娘、小秘书两行，下面是聊天列表(有未读的在前)，可编辑多选删除。
 */
public class MailFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ListView listView;
    private MailAdapter adapter;
    /**
     * Handed to MailAdapter in onCreateView; refresh clears and refills both on every call, and
     * removeChat takes matching ids out of each.
     */
    private ArrayList<ChatUser> unreadUsers = new ArrayList<ChatUser>();
    private ArrayList<ChatUser> readUsers = new ArrayList<ChatUser>();
    private View matchmakerRow;
    private View secretaryRow;
    private TextView editButton;
    private View editBar;
    private TextView selectAllButton;
    private TextView deleteButton;
    /**
     * The fragment's view of edit mode; the adapter keeps its own flag, which enterEditMode checks
     * separately.
     */
    private boolean editing;
    /**
     * Flipped by each select-all tap and reset to false by exitEditMode.
     */
    private boolean selectAll;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageName = "信箱页";
        View rootView = inflater.inflate(R.layout.fragment_mail, container, false);
        rootView.findViewById(R.id.header_img_btn_back).setVisibility(View.INVISIBLE);
        ((TextView) rootView.findViewById(R.id.header_tv_title)).setText("信箱");
        editButton = (TextView) rootView.findViewById(R.id.header_tv_confirm);
        editButton.setText("编辑");
        editButton.setVisibility(View.VISIBLE);
        listView = (ListView) rootView.findViewById(R.id.lv_mail);
        editBar = rootView.findViewById(R.id.ll_mail_edit_bar);
        selectAllButton = (TextView) rootView.findViewById(R.id.tv_mail_select_all);
        deleteButton = (TextView) rootView.findViewById(R.id.tv_mail_delete);

        // Inflated with the list as parent but not attached, so they get list layout params;
        // addHeaderView attaches them.
        matchmakerRow = inflater.inflate(R.layout.fragment_mail_fixed_item, listView, false);
        secretaryRow = inflater.inflate(R.layout.fragment_mail_fixed_item, listView, false);
        ((ImageView) matchmakerRow.findViewById(R.id.img_mail_fixed_head)).setImageResource(R.drawable.img_matchmaker_head);
        ((ImageView) secretaryRow.findViewById(R.id.img_mail_fixed_head)).setImageResource(R.drawable.ic_secretary);
        // Added before setAdapter, as older ListView versions require, and in this order, so the
        // matchmaker row is position 0 and the secretary row position 1, which onItemClick depends
        // on.
        listView.addHeaderView(matchmakerRow);
        listView.addHeaderView(secretaryRow);
        adapter = new MailAdapter(unreadUsers, readUsers, this);
        // Multiple mode lets many rows stay swiped open at once, which edit mode needs when it
        // opens every row.
        adapter.setMode(Attributes.Mode.Multiple);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        editButton.setOnClickListener(this);
        selectAllButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        // The adapter is set by now, so refresh passes its null guard and fills the list straight
        // away.
        refresh();
        return rootView;
    }

    /**
     * Works only while attached to a MainActivity; getActivity is null before attach or after
     * detach.
     */
    private ChatManager getChatManager() {
        return ((MainActivity) getActivity()).getChatManager();
    }

    /**
     * 按聊天管理器的数据重排列表
     */
    public void refresh() {
        // Calls before onCreateView has built the adapter and header rows do nothing.
        if (adapter == null) {
            return;
        }
        ChatManager chatManager = getChatManager();
        unreadUsers.clear();
        readUsers.clear();
        for (ChatUser user : chatManager.getTargets()) {
            // A target with 3 unread goes to unreadUsers; one with 0 goes to readUsers.
            if (user.mUnreadNum > 0) {
                unreadUsers.add(user);
            } else {
                readUsers.add(user);
            }
        }
        bindFixedRow(matchmakerRow, chatManager.getMatchmakerTarget(), "专属红娘，为您牵线搭桥");
        bindFixedRow(secretaryRow, chatManager.getSecretaryTarget(), "新手指南，教您快速找到另一半");
        adapter.notifyDataSetChanged();
        // Re-applied after the rebuild so rows present after the refresh are opened too; the
        // enterEditMode guard keeps the current selection and delete state.
        if (editing) {
            enterEditMode();
        }
    }

    /**
     * Both user and its message list must be non-null; an empty list shows the intro text instead
     * of a last message.
     */
    private void bindFixedRow(View row, ChatUser user, String intro) {
        ((TextView) row.findViewById(R.id.tv_mail_fixed_nickname)).setText(user.mNickname);
        TextView lastMsg = (TextView) row.findViewById(R.id.tv_mail_fixed_last_msg);
        if (user.mMsgList.isEmpty()) {
            lastMsg.setText(intro);
        } else {
            // The newest message is the last element, rendered as HTML, so "<b>hi</b>" shows as
            // bold "hi".
            lastMsg.setText(Html.fromHtml(user.mMsgList.get(user.mMsgList.size() - 1).mContent));
        }
        TextView unread = (TextView) row.findViewById(R.id.tv_mail_fixed_unread_num);
        // INVISIBLE rather than GONE keeps the badge's space so the row does not shift; the count
        // text is set even when it is 0.
        unread.setVisibility(user.mUnreadNum > 0 ? View.VISIBLE : View.INVISIBLE);
        unread.setText(String.valueOf(user.mUnreadNum));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position includes headers: with 2 headers, position 0 gives -2 (matchmaker), 1 gives
        // -1 (secretary) and 2 gives 0, the first chat row.
        int index = position - listView.getHeaderViewsCount();
        if (index == -2) {
            openChat(getChatManager().getMatchmakerTarget(), "matchmaker");
        } else if (index == -1) {
            openChat(getChatManager().getSecretaryTarget(), "secretary");
        } else if (!adapter.isEditMode() && !adapter.isDoubleClick(index)) {
            openChat((ChatUser) adapter.getItem(index), null);
        }
    }

    /**
     * fixedKey 为 "matchmaker" 或 "secretary" 时打开红娘、小秘书
     */
    private void openChat(ChatUser user, String fixedKey) {
        // Unread for this target is cleared in ChatManager before the chat page starts.
        getChatManager().clearUnread(user.mId);
        Intent intent = new Intent(getActivity(), ChatActivity.class);
        // The ChatUser is put in as an extra, so it must be Serializable or Parcelable.
        intent.putExtra("chatTarget", user);
        if (fixedKey != null) {
            // Adds the key as a boolean true, e.g. "secretary" to true; ordinary chats carry
            // neither key.
            intent.putExtra(fixedKey, true);
        }
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_tv_confirm:
                if (editing) {
                    exitEditMode();
                } else {
                    enterEditMode();
                }
                break;
            case R.id.tv_mail_select_all:
                selectAll = !selectAll;
                adapter.setSelectAll(selectAll);
                selectAllButton.setText(selectAll ? "取消全选" : "全选");
                // ChatManager gets true only when select all is on and the list has rows; with 0
                // rows it gets false.
                getChatManager().setSelectState(selectAll && adapter.getCount() > 0);
                break;
            case R.id.tv_mail_delete:
                deleteSelected();
                break;
        }
    }

    /**
     * 进入(或保持)编辑模式：每行都展开左侧的选择框
     */
    public void enterEditMode() {
        editing = true;
        // The delete button is disabled only on first entry, so a repeat call from refresh leaves
        // it as it was.
        if (!adapter.isEditMode()) {
            adapter.setEditMode(true);
            setDeleteEnabled(false);
        }
        // openItem marks every index open for rows bound later; the next loop snaps the layouts
        // already open to the left edge without animation so their selection boxes show at once.
        for (int i = 0; i < adapter.getCount(); i++) {
            adapter.openItem(i);
        }
        for (SwipeLayout layout : adapter.getOpenLayouts()) {
            layout.open(false, false, SwipeLayout.DragEdge.Left);
        }
        editButton.setText("完成");
        editBar.setVisibility(View.VISIBLE);
    }

    public void exitEditMode() {
        editing = false;
        selectAll = false;
        // Rows are closed and the selection cleared before the adapter leaves edit mode; the
        // delete button is reset on the next entry.
        for (int i = 0; i < adapter.getCount(); i++) {
            adapter.closeItem(i);
        }
        adapter.setSelectAll(false);
        adapter.setEditMode(false);
        selectAllButton.setText("全选");
        editButton.setText("编辑");
        editBar.setVisibility(View.GONE);
    }

    public boolean isEditing() {
        return editing;
    }

    public void setDeleteEnabled(boolean enabled) {
        deleteButton.setEnabled(enabled);
    }

    private void deleteSelected() {
        // Needs a logged-in user; that id scopes the database delete to this owner's chats.
        int uid = UserSessionManager.getInstance().getUser().getId();
        int removedUnread = 0;
        // Goes from the end so that, if removals shrink what getItem reads, the indices not yet
        // visited stay valid.
        for (int i = adapter.getCount() - 1; i >= 0; i--) {
            ChatUser user = (ChatUser) adapter.getItem(i);
            // With select all on, every row is deleted whatever getSelectedIds holds.
            if (selectAll || adapter.getSelectedIds().contains(user.mId)) {
                // Unread counts of deleted rows are summed, e.g. rows with 2 and 5 unread give
                // adjustUnread(-7).
                removedUnread += user.mUnreadNum;
                removeChat(uid, user.mId);
            }
        }
        getChatManager().adjustUnread(-removedUnread);
        exitEditMode();
    }

    /**
     * 删除与 targetId 的会话及其聊天记录
     */
    public void removeChat(final int ownerUid, final int targetId) {
        // In-memory state changes at once; only the database delete is deferred to
        // UiUtils.executor, off the calling thread.
        getChatManager().removeTarget(targetId);
        removeById(unreadUsers, targetId);
        removeById(readUsers, targetId);
        // ownerUid and targetId are final so the Runnable can capture them.
        UiUtils.executor.execute(new Runnable() {
            @Override
            public void run() {
                ChatDatabase.getInstance().deleteTarget(ownerUid, targetId);
            }
        });
    }

    private void removeById(ArrayList<ChatUser> users, int id) {
        // Walks backward so remove(i) does not shift elements not yet checked; it removes every
        // match, not just the first.
        for (int i = users.size() - 1; i >= 0; i--) {
            if (users.get(i).mId == id) {
                users.remove(i);
            }
        }
    }
}
