/*
 * Holds one date post with its poster's nickname, avatar, sex and age, the post's title, time,
 * place and text, an int show_invite flag and a list of invitees. It implements Serializable, and
 * so does the nested Invitee, so an instance can travel in an Intent or Bundle. That only works
 * while every field stays a String, an int or a serializable List of Invitee.
 */
package com.cydero.seeklove2.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 约会，/app/date/index.php 的 data.msg.all_date[] 与 data.msg.my_date
 */
public class DatingUser implements Serializable {

    private String id;
    /**
     * did is held apart from id and has only a getter, so only reflective binding sets it.
     */
    private String did;
    private String nickname;
    private String head_image;
    private String sex;
    private String age;
    private String title;
    private String date;
    private String place;
    private String content;
    private int show_invite;
    /**
     * Null until set or bound; callers that loop over invitees must check for null first. The list
     * instance must itself be serializable, as ArrayList is, for the outer object to serialize.
     */
    private List<Invitee> invitee;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDid() {
        return did;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getHead_image() {
        return head_image;
    }

    public void setHead_image(String head_image) {
        this.head_image = head_image;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getShow_invite() {
        return show_invite;
    }

    public void setShow_invite(int show_invite) {
        this.show_invite = show_invite;
    }

    public List<Invitee> getInvitee() {
        return invitee;
    }

    public void setInvitee(List<Invitee> invitee) {
        this.invitee = invitee;
    }

    /**
     * Static, so it holds no hidden reference to a DatingUser and serializes on its own; each
     * invitee keeps only an avatar URL.
     */
    public static class Invitee implements Serializable {

        private String head_image;

        public String getHead_image() {
            return head_image;
        }
    }
}
