/*
 * Holds one home-page list user, read-only after binding; every field, vip included, is a string,
 * unlike the int vip in OnlineUser.
 */
package com.cydero.seeklove2.bean;

/**
 * 首页用户列表项，/app/index/user_list.php 的 data.msg[]
 */
public class UserHome {

    private String id;
    private String nickname;
    private String head_image;
    private String sex;
    private String age;
    private String vip;

    public String getId() {
        return id;
    }

    public String getNickname() {
        return nickname;
    }

    public String getHead_image() {
        return head_image;
    }

    public String getSex() {
        return sex;
    }

    public String getAge() {
        return age;
    }

    public String getVip() {
        return vip;
    }
}
