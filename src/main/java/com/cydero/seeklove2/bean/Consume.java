/*
 * Holds one paid item: type, prices, title, tag and goods count as read from data, plus three
 * order_* ints the client fills in before ordering. Prices and goods count are strings, so callers
 * must parse them before any arithmetic.
 */
package com.cydero.seeklove2.bean;

/**
 * 付费项目，配置 pay_price.vip[] / pay_price.gift[]；order_* 为下单时本地填写
 */
public class Consume {

    /**
     * These fields have no setters, so only reflective binding such as JSON deserialization fills
     * them; code can change only title and the order_* fields.
     */
    private int consume_type;
    private String discount_price;
    private String price;
    private String title;
    private String tag_value;
    private String goods_count;
    /**
     * The order_* fields stay 0 until their setters run, so an order built before that carries 0
     * for all three.
     */
    private int order_from_type;
    private int order_msg_group_id;
    private int order_robot_id;

    public int getConsume_type() {
        return consume_type;
    }

    public String getDiscount_price() {
        return discount_price;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTag_value() {
        return tag_value;
    }

    public String getGoods_count() {
        return goods_count;
    }

    public int getOrder_from_type() {
        return order_from_type;
    }

    public void setOrder_from_type(int order_from_type) {
        this.order_from_type = order_from_type;
    }

    public int getOrder_msg_group_id() {
        return order_msg_group_id;
    }

    public void setOrder_msg_group_id(int order_msg_group_id) {
        this.order_msg_group_id = order_msg_group_id;
    }

    public int getOrder_robot_id() {
        return order_robot_id;
    }

    public void setOrder_robot_id(int order_robot_id) {
        this.order_robot_id = order_robot_id;
    }
}
