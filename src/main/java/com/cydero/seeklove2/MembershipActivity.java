/*
 * Builds the membership purchase screen, listing VIP and flower packages as tappable rows and
 * opening dialogs for the privilege info, the phone credit offer and purchase results. onCreate
 * inflates the views, fills the two containers from the consume lists held by the application's
 * message filter, and sets the main activity's pay lock; onDestroy clears that lock again. Tapping
 * a row or its tag label passes the row's Consume to PayUtil.startPay with this activity as the
 * ResultCallback. A successful onResult then shows a dialog whose confirm button closes the
 * screen. The shuffled name list feeds a marquee that runs only between onStart and onStop.
 */
package com.cydero.seeklove2;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cj.xinhai.show.pay.common.PayEventReporter;
import com.cydero.seeklove2.application.LokApp;
import com.cydero.seeklove2.bean.Consume;
import com.cydero.seeklove2.util.MarqueeUtil;
import com.cydero.seeklove2.util.PayUtil;
import com.cydero.seeklove2.widget.UpMarqueeTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class MembershipActivity extends BaseActivity implements View.OnClickListener, ResultCallback {

    private ImageView backButton;
    private TextView titleView;
    private UpMarqueeTextView scrollText;
    private TextView privilegeText;
    private ImageButton chargeButton;
    private LinearLayout vipContainer;
    private LinearLayout flowerContainer;

    /**
     * The two item types only decide, in addConsumeItems, which container a row joins and which
     * icon it gets.
     */
    private final int vipItemType = 4097;
    private final int flowerItemType = 4098;

    /**
     * Filled once in initViews from a pipe-separated string resource and shuffled, so the marquee
     * order varies per screen instance.
     */
    List<String> nameList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_membership);
        pageName = "会员充值页";
        initViews();
        loadConsumeItems();
        // The lock is set after the views and items exist, and is cleared only in onDestroy, so it
        // stays set for this screen's whole life, including while it is stopped.
        enablePaymentLock();
    }

    private void enablePaymentLock() {
        // The main activity may be absent, in which case the lock is neither set here nor cleared
        // later.
        if (LokApp.getInstance().getMainActivity() != null) {
            LokApp.getInstance().getMainActivity().getPayLock().setLocked(true);
        }
    }

    private void disablePaymentLock() {
        if (LokApp.getInstance().getMainActivity() != null) {
            LokApp.getInstance().getMainActivity().getPayLock().setLocked(false);
        }
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.header_img_btn_back);
        titleView = (TextView) findViewById(R.id.header_tv_title);
        scrollText = (UpMarqueeTextView) findViewById(R.id.tv_scroll);
        privilegeText = (TextView) findViewById(R.id.tv_privilege_dialog);
        chargeButton = (ImageButton) findViewById(R.id.btn_request_call_charge);
        vipContainer = (LinearLayout) findViewById(R.id.ll_vip_container);
        flowerContainer = (LinearLayout) findViewById(R.id.ll_flower_container);

        titleView.setText("购买服务");
        backButton.setOnClickListener(this);
        privilegeText.setOnClickListener(this);
        chargeButton.setOnClickListener(this);

        // split takes a regex, so the pipe must be escaped; an unescaped "|" would split between
        // every character.
        String[] names = getResources().getString(R.string.names).split("\\|");
        for (int i = 0; i < names.length; i++) {
            nameList.add(names[i]);
        }
        Collections.shuffle(nameList);
    }

    private void loadConsumeItems() {
        // A null or empty list is skipped, so its container stays empty and no placeholder row is
        // shown.
        List<Consume> vipItems = LokApp.getInstance().getMessageFilter().getVipConsumes();
        List<Consume> flowerItems = LokApp.getInstance().getMessageFilter().getGiftConsumes();
        if (vipItems != null && vipItems.size() > 0) {
            addConsumeItems(vipItems, vipItemType);
        }
        if (flowerItems != null && flowerItems.size() > 0) {
            addConsumeItems(flowerItems, flowerItemType);
        }
    }

    /**
     * Each Consume becomes one inflated row, and the same Consume is set as the tag of both the
     * row and its tag label so onClick can recover it from either view.
     */
    private void addConsumeItems(List<Consume> items, int itemType) {
        int size = items.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                Consume consume = items.get(i);
                View itemView = getLayoutInflater().inflate(R.layout.activity_membership_items, null);
                RelativeLayout itemLayout = (RelativeLayout) itemView.findViewById(R.id.rl_item);
                ImageView levelIcon = (ImageView) itemView.findViewById(R.id.img_vip_level);
                TextView titleText = (TextView) itemView.findViewById(R.id.tv_title);
                TextView priceText = (TextView) itemView.findViewById(R.id.tv_price);
                TextView discountText = (TextView) itemView.findViewById(R.id.tv_discount_price);
                TextView tagText = (TextView) itemView.findViewById(R.id.tv_tag);

                String title = consume.getTitle();
                // String.replace is literal, not a regex, so "#*" is matched as two plain
                // characters; for example a template "#*元" with price "30" gives "30元".
                String price = getResources().getString(R.string.consume_price).replace("#*", consume.getPrice());
                String discountPrice = getResources().getString(R.string.consume_discount).replace("#*", consume.getDiscount_price());
                String tagValue = consume.getTag_value();
                int consumeType = consume.getConsume_type();

                // Title and discount price go through Html.fromHtml, so markup in them is
                // rendered, while the struck-through original price is set as plain text.
                titleText.setText(Html.fromHtml(title));
                // The strike-through is added to the paint's other flags, anti-aliasing among them.
                priceText.getPaint().setFlags(priceText.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                priceText.setText(price);
                discountText.setText(Html.fromHtml(discountPrice));
                tagText.setText(tagValue);
                // The padding is added after the title was displayed, so it only affects the
                // Consume object that is later handed to payment.
                consume.setTitle(consume.getTitle() + "    ");
                tagText.setTag(consume);
                itemLayout.setTag(consume);
                tagText.setOnClickListener(this);
                itemLayout.setOnClickListener(this);

                if (itemType == vipItemType) {
                    // Type 1 and 2 get their own icons; every other value, including 0 or
                    // negative, falls through to the level 3 icon.
                    if (consumeType == 1) {
                        levelIcon.setImageResource(R.drawable.ic_vip_level1);
                    } else if (consumeType == 2) {
                        levelIcon.setImageResource(R.drawable.ic_vip_level2);
                    } else {
                        levelIcon.setImageResource(R.drawable.ic_vip_level3);
                    }
                    vipContainer.addView(itemView);
                } else if (itemType == flowerItemType) {
                    levelIcon.setImageResource(R.drawable.ic_flower_label);
                    flowerContainer.addView(itemView);
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Started on every onStart and stopped on every onStop, so the marquee does not keep
        // running while the screen is hidden.
        MarqueeUtil.startMarquee(this, scrollText, nameList, 300L, 4500L);
    }

    @Override
    protected void onStop() {
        super.onStop();
        MarqueeUtil.stopMarquee();
    }

    @Override
    protected void onDestroy() {
        // The lock is released before super.onDestroy so the main activity can take payments again
        // once this screen is gone.
        disablePaymentLock();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Fixed ids are handled first; any other clicked view is treated as a package row and must
        // carry a Consume tag, and untagged views fall through and do nothing.
        switch (v.getId()) {
            case R.id.header_img_btn_back:
                LokApp.getInstance().finishActivity(this);
                break;
            case R.id.tv_privilege_dialog:
                showPrivilegeDialog();
                break;
            case R.id.btn_request_call_charge:
                onChargeClicked();
                PayEventReporter.logEvent(LokApp.getInstance(),
                        "MembershipActivity_charge", "领取话费");
                break;
            default:
                Consume consume = (Consume) v.getTag();
                if (consume != null) {
                    // Order context comes from the launching intent, defaulting to -1 for the
                    // source type and 0 for the group and robot ids when the extras are absent.
                    consume.setOrder_from_type(getIntent().getIntExtra("orderFromType", -1));
                    consume.setOrder_msg_group_id(getIntent().getIntExtra("orderMsgGroupId", 0));
                    consume.setOrder_robot_id(getIntent().getIntExtra("orderRobotId", 0));
                    PayUtil.startPay(this, this, consume);
                    PayEventReporter.logEvent(LokApp.getInstance(),
                            "MembershipActivity_chargevip", "vip充值");
                }
                break;
        }
    }

    private void onChargeClicked() {
        // A VIP type of 0 means no membership, so such users are sent to the upgrade dialog
        // instead of the phone number dialog.
        boolean vipStatus = UserSessionManager.getInstance().getUser().getVipType() == 0;
        if (vipStatus) {
            // 未开通VIP
            showVipUpgradeDialog();
        } else {
            showPhoneDialog();
        }
    }

    /**
     * The dialog swaps its own content: a valid number replaces the input layout with the second
     * layout, whose confirm button only dismisses; an invalid one keeps the input and shows a red
     * error line.
     */
    private void showPhoneDialog() {
        final Dialog dialog = new Dialog(this, R.style.DialogTheme);
        dialog.setContentView(R.layout.dialog_input_phone_number);
        dialog.findViewById(R.id.btn_charge)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EditText editText = (EditText) dialog.findViewById(R.id.edt_input_mobile_num);
                        // The input is trimmed first, so surrounding spaces do not make an
                        // otherwise valid number fail.
                        String phoneNum = editText.getText().toString().trim();
                        if (isValidPhone(phoneNum)) {
                            dialog.setContentView(R.layout.dialog_input_phone_number2);
                            dialog.findViewById(R.id.btn_confirm)
                                    .setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                        }
                                    });
                        } else {
                            TextView textView = (TextView) dialog.findViewById(R.id.tv_single_msg_bottom);
                            textView.setText("请输入正确的手机号码!");
                            textView.setTextColor(Color.parseColor("#ff0000"));
                        }
                    }
                });
        dialog.show();
    }

    private boolean isValidPhone(String phoneNum) {
        // Requires exactly eleven digits with a leading 1: "13800000000" matches, while
        // "1380000000" (ten digits) or "+8613800000000" do not.
        String regex = "^1\\d{10}$";
        return Pattern.compile(regex).matcher(phoneNum).matches();
    }

    private void showVipUpgradeDialog() {
        final Dialog dialog = new Dialog(this, R.style.DialogTheme);
        // Not cancelable, so the user must pick cancel or upgrade; both paths dismiss the dialog.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_upgrade_vip);
        dialog.findViewById(R.id.tv_dialog_cancel)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
        dialog.findViewById(R.id.tv_dialog_upgrade)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Consume consume = null;
                        // The upgrade always buys the first VIP package from the list; with no
                        // packages nothing is bought, but the dialog still closes.
                        List<Consume> vipItems = LokApp.getInstance().getMessageFilter().getVipConsumes();
                        if (vipItems != null && vipItems.size() > 0) {
                            consume = vipItems.get(0);
                        }
                        if (consume != null) {
                            // A fixed source type of 17 marks this order as coming from the phone
                            // credit upgrade, instead of the intent value used by normal row taps.
                            consume.setOrder_from_type(17);
                            PayUtil.startPay(MembershipActivity.this, MembershipActivity.this, consume);
                            PayEventReporter.logEvent(LokApp.getInstance(),
                                    "MembershipActivity_callfee2vip", "领取话费需升级vip");
                        }
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    @Override
    public void onResult(boolean success, String msg) {
        // Failed payments are ignored here: no dialog appears and msg is not shown.
        if (success) {
            showPurchaseSuccess(msg);
        }
    }

    private void showPurchaseSuccess(String msg) {
        final Dialog dialog = new Dialog(this, R.style.DialogTheme);
        // Not cancelable, so the only way out is the confirm button, which also closes this
        // screen.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_buy_vip_successfully);
        TextView textView = (TextView) dialog.findViewById(R.id.tv_single_msg_bottom);
        textView.setText(msg);
        dialog.findViewById(R.id.tv_dialog_confirm)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        LokApp.getInstance().finishActivity(MembershipActivity.this);
                    }
                });
        dialog.show();
    }

    private void showPrivilegeDialog() {
        final Dialog dialog = new Dialog(this, R.style.DialogTheme);
        // Unlike the purchase dialogs this one can be closed with back or by tapping outside, as
        // well as with its delete icon.
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.activity_membership_privilege);
        dialog.findViewById(R.id.iv_delete)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

}
