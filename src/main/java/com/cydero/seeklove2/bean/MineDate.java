/*
 * Holds one person who invited the user to a date: id, avatar, nickname, age, sex and send_gift,
 * all strings. Only send_gift has a setter, so it is the one field code can change after binding.
 */
package com.cydero.seeklove2.bean;

/**
 * 我的约会中邀请我的人，/app/date/my_date.php 的 data.msg.data[]
 */
public class MineDate {

    private String id;
    private String head_image;
    private String nickname;
    private String age;
    private String sex;
    private String send_gift;

    public String getId() {
        return id;
    }

    public String getHead_image() {
        return head_image;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAge() {
        return age;
    }

    public String getSex() {
        return sex;
    }

    public String getSend_gift() {
        return send_gift;
    }

    public void setSend_gift(String send_gift) {
        this.send_gift = send_gift;
    }
}
