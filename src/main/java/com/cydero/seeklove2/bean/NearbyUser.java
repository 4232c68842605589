/*
 * Holds one nearby user's profile as strings plus the int can_say_hi, the only field with a
 * setter. It implements Serializable so it can be put into an Intent extra; every field is a
 * String or an int, which keeps that working.
 */
package com.cydero.seeklove2.bean;

import java.io.Serializable;

/**
 * 附近的人，/app/index/nearby.php 的 data.msg[]，随 Intent 传给聊天页
 */
public class NearbyUser implements Serializable {

    private String id;
    private String nickname;
    private String head_image;
    private String age;
    private String height;
    /**
     * distance stays a string, so sorting or comparing by it needs parsing first.
     */
    private String distance;
    private String sex;
    private String bust;
    private String income;
    private int can_say_hi;

    public String getId() {
        return id;
    }

    public String getNickname() {
        return nickname;
    }

    public String getHead_image() {
        return head_image;
    }

    public String getAge() {
        return age;
    }

    public String getHeight() {
        return height;
    }

    public String getDistance() {
        return distance;
    }

    public String getSex() {
        return sex;
    }

    public String getBust() {
        return bust;
    }

    public String getIncome() {
        return income;
    }

    public int getCan_say_hi() {
        return can_say_hi;
    }

    public void setCan_say_hi(int can_say_hi) {
        this.can_say_hi = can_say_hi;
    }
}
