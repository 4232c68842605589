/*
 * Holds one video together with its uploader's profile and a nested DateCondition with content,
 * site and tips. Every scalar field is a string, click and send_gift_count included, so counts
 * must be parsed before arithmetic. Only click and isbuy have setters, so they are the two fields
 * code can change after binding.
 */
package com.cydero.seeklove2.bean;

/**
 * 视频及其发布者，/app/video/video_info.php 的 data.msg
 */
public class VideoOwner {

    private String thumb;
    private String head_image;
    private String title;
    private String click;
    private String nickname;
    private String idea;
    private String purpose;
    private String age;
    private String place;
    private String bust;
    private String sex;
    /**
     * A string flag; compare it as text, the same way it is stored.
     */
    private String isbuy;
    private String send_gift_count;
    private String uid;
    private String url;
    private String vid;
    /**
     * Null when no date condition was bound; check it before reading content, site or tips.
     */
    private DateCondition date_condition;

    public String getThumb() {
        return thumb;
    }

    public String getHead_image() {
        return head_image;
    }

    public String getTitle() {
        return title;
    }

    public String getClick() {
        return click;
    }

    /**
     * Because click is a string, bumping the count means parse, add and format back, e.g. "41" to
     * 41 + 1 to "42".
     */
    public void setClick(String click) {
        this.click = click;
    }

    public String getNickname() {
        return nickname;
    }

    public String getIdea() {
        return idea;
    }

    public String getPurpose() {
        return purpose;
    }

    public String getAge() {
        return age;
    }

    public String getPlace() {
        return place;
    }

    public String getBust() {
        return bust;
    }

    public String getSex() {
        return sex;
    }

    public String getIsbuy() {
        return isbuy;
    }

    public void setIsbuy(String isbuy) {
        this.isbuy = isbuy;
    }

    public String getSend_gift_count() {
        return send_gift_count;
    }

    public String getUid() {
        return uid;
    }

    public String getUrl() {
        return url;
    }

    public String getVid() {
        return vid;
    }

    public DateCondition getDate_condition() {
        return date_condition;
    }

    /**
     * Static, so it is bound and used without any VideoOwner instance; all three fields are
     * read-only strings.
     */
    public static class DateCondition {

        private String content;
        private String site;
        private String tips;

        public String getContent() {
            return content;
        }

        public String getSite() {
            return site;
        }

        public String getTips() {
            return tips;
        }
    }
}
