package com.cydero.seeklove2.widget;

import android.support.v4.app.DialogFragment;

/**
 * 聊天页的快捷支付弹框，支付成功后由 ChatActivity.onResult 关闭
 */
public class FastPayDialogFragment extends DialogFragment {
}
