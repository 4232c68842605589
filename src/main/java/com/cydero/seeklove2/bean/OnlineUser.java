/*
 * Holds one user shown in an online alert, read-only after binding since every field has only a
 * getter. vip is an int while height, age and match_rate are strings, so parse those before any
 * arithmetic.
 */
package com.cydero.seeklove2.bean;

/**
 * 上线提醒中的用户
 */
public class OnlineUser {

    private String id;
    private String nickname;
    private String head_image;
    private int vip;
    private String height;
    private String age;
    private String city;
    private String match_rate;

    public String getId() {
        return id;
    }

    public String getNickname() {
        return nickname;
    }

    public String getHead_image() {
        return head_image;
    }

    public int getVip() {
        return vip;
    }

    public String getHeight() {
        return height;
    }

    public String getAge() {
        return age;
    }

    public String getCity() {
        return city;
    }

    public String getMatch_rate() {
        return match_rate;
    }
}
