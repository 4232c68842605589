/*
 * Wraps one gift sender in a nested user object holding avatar, nickname, city and sex, all
 * read-only strings. getUser returns null when no user was bound, so check it before reading.
 */
package com.cydero.seeklove2.bean;

/**
 * 给视频送花的人，/app/video/send_gift_list.php 的 data.msg[]
 */
public class VideoWatcher {

    private WatcherUser user;

    public WatcherUser getUser() {
        return user;
    }

    public static class WatcherUser {

        private String head_image;
        private String nickname;
        private String city;
        private String sex;

        public String getHead_image() {
            return head_image;
        }

        public String getNickname() {
            return nickname;
        }

        public String getCity() {
            return city;
        }

        public String getSex() {
            return sex;
        }
    }
}
