/*
 * Holds one follow-list entry. All fields are strings except is_concern, an int, which is also the
 * only field with a setter and so the only one client code can change after binding.
 */
package com.cydero.seeklove2.bean;

/**
 * 关注列表项，/app/user/followlist.php 的 data.msg[]
 */
public class FollowUser {

    private String id;
    private int is_concern;
    private String head_image_status;
    private String head_image;
    private String nickname;
    private String age;
    private String city;
    /**
     * A count kept as a string; parse it before comparing or summing.
     */
    private String photo_num;

    public String getId() {
        return id;
    }

    public int getIs_concern() {
        return is_concern;
    }

    public void setIs_concern(int is_concern) {
        this.is_concern = is_concern;
    }

    public String getHead_image_status() {
        return head_image_status;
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

    public String getCity() {
        return city;
    }

    public String getPhoto_num() {
        return photo_num;
    }
}
