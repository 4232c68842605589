/*
 * Shows the user's privilege list together with a fare button and a help-chat entry. initViews
 * binds the list to an adapter over a list this class creates empty and never adds to, so the
 * empty view is what appears; tapping it opens the membership page. Tapping a row opens the
 * privilege detail for that position, and the help-chat row starts a chat with the matchmaker
 * target.
 */
package com.cydero.seeklove2;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cydero.seeklove2.adapter.PrivilegeAdapter;
import com.cydero.seeklove2.application.LokApp;
import com.cydero.seeklove2.bean.User;
import com.cydero.seeklove2.bean.UserDetails;
import com.cydero.seeklove2.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class PrivilegeActivity extends BaseActivity implements View.OnClickListener {

    private ImageButton backButton;
    private TextView titleText;
    private ListView privilegeList;
    private View emptyView;
    private ImageButton fareButton;
    private LinearLayout helpChatLayout; //帮助聊天布局

    private List<UserDetails> users;
    private PrivilegeAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privilege);
        pageName = "特权页";
        initViews();
    }

    private void initViews() {
        backButton = (ImageButton) findViewById(R.id.header_img_btn_back);
        titleText = (TextView) findViewById(R.id.header_tv_title);
        privilegeList = (ListView) findViewById(R.id.lv_privilege);
        emptyView = findViewById(R.id.lv_empty_view);
        fareButton = (ImageButton) findViewById(R.id.img_btn_fare);
        helpChatLayout = (LinearLayout) findViewById(R.id.ll_help_chat);
        titleText.setText("我的特权");

        emptyView.setOnClickListener(this);
        backButton.setOnClickListener(this);
        fareButton.setOnClickListener(this);
        helpChatLayout.setOnClickListener(this);
        // The adapter is given this same list object, and setEmptyView shows the empty view
        // whenever the adapter has no rows.
        users = new ArrayList<UserDetails>();
        adapter = new PrivilegeAdapter(PrivilegeActivity.this, users);
        privilegeList.setAdapter(adapter);
        privilegeList.setEmptyView(emptyView);
        privilegeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position is passed straight through as the index of the privilege detail
                // to show.
                UiUtils.showPrivilegeDetail(PrivilegeActivity.this, position);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.header_img_btn_back:
            LokApp.getInstance().finishActivity(PrivilegeActivity.this);
            break;
        case R.id.lv_empty_view:
            UiUtils.startActivity(this, MembershipActivity.class, null);
            break;
        case R.id.img_btn_fare:
            onFareClicked();
            break;
        case R.id.ll_help_chat:
            Bundle chatBundle = new Bundle();
            // The matchmaker target comes from the main activity's chat manager, so this path
            // needs that activity to exist; the flag marks the chat as a matchmaker conversation.
            chatBundle.putSerializable("chatTarget", LokApp.getInstance().getMainActivity().getChatManager().getMatchmakerTarget());
            chatBundle.putBoolean("matchmaker", true);
            UiUtils.startActivity(this, ChatActivity.class, chatBundle);
            break;
        default:
            break;
        }
    }

    private void onFareClicked() {
        User user = UserSessionManager.getInstance().getUser();
        if (user.getVipType() == 0) {
            
        }
    }
}
