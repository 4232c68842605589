package com.cj.xinhai.show.pay.params;

import java.io.Serializable;

/**
 * 一次支付的订单信息，经 Intent 在支付界面间传递
 */
public class PayParams implements Serializable {
    private static final long serialVersionUID = 1L;

    private int uid;
    private String session_id;
    private String account;
    private String nickName;
    /**
     * 商品，取值同 consumeType
     */
    private int goods;
    /**
     * 1——钻石3天 2——钻石月 3——钻石终身，其余为鲜花等
     */
    private int consumeType;
    /**
     * 金额，单位元
     */
    private double totoalFee;
    private int payMoney;
    /**
     * 3——微信 4——支付宝
     */
    private int payType;
    private String order_titile;
    /**
     * 订单说明（HTML）
     */
    private String order_detail;
    private int orderFromType;
    private int orderMsgGroupId;
    private int orderRobotId;
    /**
     * 微信通道，与 PayConfig.payChannelType / payMode 比较
     */
    private int weChatH5PayType;

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getSession_id() {
        return session_id;
    }

    public void setSession_id(String session_id) {
        this.session_id = session_id;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public int getGoods() {
        return goods;
    }

    public void setGoods(int goods) {
        this.goods = goods;
    }

    public int getConsumeType() {
        return consumeType;
    }

    public void setConsumeType(int consumeType) {
        this.consumeType = consumeType;
    }

    public double getTotoalFee() {
        return totoalFee;
    }

    public void setTotoalFee(double totoalFee) {
        this.totoalFee = totoalFee;
    }

    public int getPayMoney() {
        return payMoney;
    }

    public int getPayType() {
        return payType;
    }

    public void setPayType(int payType) {
        this.payType = payType;
    }

    public String getOrder_titile() {
        return order_titile;
    }

    public void setOrder_titile(String order_titile) {
        this.order_titile = order_titile;
    }

    public String getOrder_detail() {
        return order_detail;
    }

    public void setOrder_detail(String order_detail) {
        this.order_detail = order_detail;
    }

    public int getOrderFromType() {
        return orderFromType;
    }

    public void setOrderFromType(int orderFromType) {
        this.orderFromType = orderFromType;
    }

    public int getOrderMsgGroupId() {
        return orderMsgGroupId;
    }

    public void setOrderMsgGroupId(int orderMsgGroupId) {
        this.orderMsgGroupId = orderMsgGroupId;
    }

    public int getOrderRobotId() {
        return orderRobotId;
    }

    public void setOrderRobotId(int orderRobotId) {
        this.orderRobotId = orderRobotId;
    }

    public int getWeChatH5PayType() {
        return weChatH5PayType;
    }

    public void setWeChatH5PayType(int weChatH5PayType) {
        this.weChatH5PayType = weChatH5PayType;
    }
}
