/*
 * Starts an in-app payment for a Consume item through PayLauncher and reacts to its outcome. The
 * item's price, title and type, plus the current session user, fill a PayParams. startPay first
 * asks the server which WeChat H5 pay type to use while a loading dialog shows; startPayAlternate
 * skips that call and uses PayLauncher.startPayWithCheck. The pay listener sends each status to
 * showPayResult for a toast and each checked result to handlePayCheck. handlePayCheck raises the
 * user's VIP type or gift count and notifies the caller's callback.
 */
package com.cydero.seeklove2.util;

import android.content.Context;

import com.cj.lib.app.net.NetworkClient;
import com.cj.lib.app.util.AppInfoUtil;
import com.cj.lib.app.util.Logger;
import com.cj.xinhai.show.pay.PayLauncher;
import com.cj.xinhai.show.pay.common.PayConfig;
import com.cj.xinhai.show.pay.callback.PayStatusListener;
import com.cj.xinhai.show.pay.params.PayParams;
import com.cj.xinhai.show.pay.type.PayStatusType;
import com.cydero.seeklove2.ResultCallback;
import com.cydero.seeklove2.UserSessionManager;
import com.cydero.seeklove2.application.LokApp;
import com.cydero.seeklove2.bean.Consume;

import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class PayUtil {

	public static void launchPayment(Context context, String cookie, String orderId) {
		PayConfig.setAppContext(LokApp.getInstance().getApplicationContext());
		// The switch has only a default branch, so every pay mode takes the same initPayInfo path.
		switch (AppInfoUtil.getPayMode(context)) {
			default:
				PayLauncher.initPayInfo(context, cookie, orderId);
				break;
		}
	}

	/**
	 * Both goods and consume type come from consume_type. The price must parse as a double and a
	 * session user must exist, or this throws. HTML tags are stripped from the title only:
	 * "<b>VIP</b> month " gives "VIP month", while the detail keeps the tags.
	 */
	public static PayParams buildPayParams(Consume consume) {
		int consumeId = consume.getConsume_type();
		double totalFee = Double.parseDouble(consume.getDiscount_price());
		String orderTitle = consume.getTitle();
		orderTitle = Pattern.compile("<[^>]+>", Pattern.CASE_INSENSITIVE).matcher(orderTitle).replaceAll("").trim();
		String orderDetail = consume.getTitle().trim();
		int consumeType = consume.getConsume_type();
		PayParams params = new PayParams();
		params.setUid(UserSessionManager.getInstance().getUser().getId());
		params.setSession_id(UserSessionManager.getInstance().getUser().getSessionId());
		params.setGoods(consumeId);
		params.setConsumeType(consumeType);
		params.setAccount(UserSessionManager.getInstance().getUser().getName());
		params.setNickName(UserSessionManager.getInstance().getUser().getNickName());
		params.setTotoalFee(totalFee);
		params.setOrder_titile(orderTitle);
		params.setOrder_detail(orderDetail);
		params.setOrderFromType(consume.getOrder_from_type());
		params.setOrderMsgGroupId(consume.getOrder_msg_group_id());
		params.setOrderRobotId(consume.getOrder_robot_id());
		return params;
	}

	public static void startPay(final Context context, final ResultCallback resultCallback, final Consume consume) {
		// The dialog is dismissed first thing in the response callback, which runs the same way
		// for success and failure.
		UiUtils.createLoadingDialog(context).show();
		AppHelper.postApi("/app/pay/pay_switch.php",
				null, new NetworkClient.ResultCallback<JSONObject>() {
					@Override public void onResult(boolean isSuccess, JSONObject obj) {
						UiUtils.dismissLoadingDialog();
						Logger.debug("***", "pay obj: " + obj);
						// A server value of 1 or 2 wins. A failed request, a missing field or any
						// other number leaves the default 2, and payment still proceeds.
						int weChatH5PayType = 2;
						if (isSuccess && obj != null) {
							try {
								JSONObject data = obj.getJSONObject("data");
								int payType = data.getInt("pay_switch");
								if (payType == 1 || payType == 2)
									weChatH5PayType = payType;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						PayParams params = buildPayParams(consume);
						params.setWeChatH5PayType(weChatH5PayType);
						final int consumeType = params.getConsumeType();
						PayLauncher.startPay(context, params, new PayStatusListener() {
							@Override
							public void onPayStatus(PayStatusType.PayStatusEnum payStatusEnum, int i) {
								showPayResult(payStatusEnum, context);
							}

							@Override
							public void onPayStatusChanged(PayStatusType.PayStatusEnum payStatusEnum, boolean b, int i, Object o) {
								// handlePayCheck's parameters line up as isCheckSuccessed = b,
								// consumType = i and obj = o. consumeType is the type taken from
								// these params.
								handlePayCheck(context, payStatusEnum, b, i, o, consumeType, resultCallback);
							}
						});
					}
				});
	}

	/**
	 * No server round trip or loading dialog here, and weChatH5PayType keeps whatever PayParams
	 * holds by default.
	 */
	public static void startPayAlternate(final Context context, final ResultCallback resultCallback, final Consume consume) {
		PayParams params = buildPayParams(consume);
		final int consumeType = params.getConsumeType();
		PayLauncher.startPayWithCheck(context, params, new PayStatusListener() {
			@Override
			public void onPayStatus(PayStatusType.PayStatusEnum payStatusEnum, int i) {

				showPayResult(payStatusEnum, context);
			}

			@Override
			public void onPayStatusChanged(PayStatusType.PayStatusEnum payStatusEnum, boolean b, int i, Object o) {
				handlePayCheck(context, payStatusEnum, b, i, o, consumeType, resultCallback);
			}
		});
	}

	/**
	 * 调用消息提示
	 *
	 * @param payStatusEnum 支付状态
	 * @param context       mContext
	 */
	private static void showPayResult(PayStatusType.PayStatusEnum payStatusEnum, Context context) {
		// PSE_NULL shows nothing. Success only reports that the payment was submitted, because
		// crediting is handled separately in handlePayCheck.
		switch (payStatusEnum) {
			case PSE_NULL:
				break;
			case PSE_SUCCESSED:
				UiUtils.showToast(context, "已提交，如有延迟请耐心等待！");
				break;
			case PSE_CANCLE:
				UiUtils.showToast(context, "支付取消");
				break;
			default:
				UiUtils.showToast(context, "支付失败");
				break;
		}
	}

	/**
	 * 调用验证订单返回支付结果处理
	 *
	 * @param payStatusEnum   状态码
	 * @param isCheckSuccessed
	 * @param consumType
	 * @param obj
	 */
	private static void handlePayCheck(Context context, final PayStatusType.PayStatusEnum payStatusEnum,
										boolean isCheckSuccessed, int consumType, Object obj, int consumeType, ResultCallback resultCallback) {
		Logger.debug("***","onMoneyCheckListener.onMoneyCheckListener payStatusEnum: " + payStatusEnum +
				", isCheckSuccessed: " + isCheckSuccessed +
				", consumType: " + consumType + ", obj: " + (obj != null ? obj.toString() : "null"));
		// Statuses other than PSE_SUCCESSED are ignored here and leave the callback uncalled.
		if (payStatusEnum == PayStatusType.PayStatusEnum.PSE_SUCCESSED) {
			if (isCheckSuccessed) {
				if (obj instanceof JSONObject) {
				}

				// The library-reported type defaults to 1 when it is non-positive, and it is what
				// setVipType stores. Matching against the lists uses consumeType from the request
				// instead.
				if (consumType <= 0)
					consumType = 1;
				String successMsg = "";
				List<Consume> vipConsume = LokApp.getInstance().getMessageFilter().getVipConsumes();
				boolean isVip = false;
				// VIP items are searched first, and the gift list is read only when no VIP item
				// matched. The first match in each list ends the search.
				if (vipConsume != null && vipConsume.size() > 0) {
					int size = vipConsume.size();
					for (int i = 0; i < size; i++) {
						if (consumeType == vipConsume.get(i).getConsume_type()) {
							isVip = true;
							UserSessionManager.getInstance().getUser().setVipType(consumType);
							UiUtils.showToast(context, "开通VIP成功");
							successMsg = "恭喜您成为尊贵的VIP用户，赶快寻爱吧！";
							break;
						}
					}
				}
				if (!isVip) {
					List<Consume> consume = LokApp.getInstance().getMessageFilter().getGiftConsumes();
					if (consume != null && consume.size() > 0) {
						int size = consume.size();
						for (int i = 0; i < size; i++) {
							Consume consu = consume.get(i);
							if (consumeType == consu.getConsume_type()) {
								// goods_count must be an integer string. For example, 5 gifts held
								// plus "10" bought gives 15.
								int newGiftCount = UserSessionManager.getInstance().getUser().getGiftCount()
										+ Integer.parseInt(consu.getGoods_count());
								UserSessionManager.getInstance().getUser().setGiftCount(newGiftCount);
								UiUtils.showToast(context, "购买鲜花成功");
								successMsg = "恭喜您成功购买了" + consu.getGoods_count() + "朵鲜花，该物品可用于解锁用户视频！";
								break;
							}
						}
					}
				}
				// If neither list matched, the callback still gets true, but with an empty
				// message, and PaySuccessHandler still runs.
				if (resultCallback != null)
					resultCallback.onResult(true, successMsg);
				PaySuccessHandler.onPaySuccess(context);
			} else {
				UiUtils.showToast(context, "充值失败");
				if (resultCallback != null) {
					// A String obj from the library becomes the failure message; anything else
					// falls back to the fixed text.
					String failMsg = obj instanceof String ? (String) obj : "充值失败";
					resultCallback.onResult(false, failMsg);
				}
			}
		}

	}
}
