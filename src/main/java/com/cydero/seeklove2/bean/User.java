/*
 * Holds the logged-in user's account and profile data. Each String field starts as "" rather than
 * null, so getters return "" until a setter runs; ints start at 0, so a fresh User has id 0 and is
 * not VIP. The three isComplete checks use TextUtils.isEmpty, which treats null and "" alike, so a
 * setter passed null still counts as missing. getAk reads a string resource through the LokApp
 * singleton, so it works only after that instance exists.
 */
package com.cydero.seeklove2.bean;

import android.text.TextUtils;

import com.cydero.seeklove2.R;
import com.cydero.seeklove2.application.LokApp;

/**
 * 当前登录用户，由 UserSessionManager 从接口数据或本地存储填充
 */
public class User {

    /**
     * 0 until setId runs; an unset id and a real id of 0 look the same here.
     */
    private int id;
    private String password = "";
    /**
     * Empty, not null, until setSessionId runs, unless that setter is passed null.
     */
    private String sessionId = "";
    private String name = "";
    private String nickName = "";
    private String phone = "";
    private String qq = "";
    private String weixin = "";
    /**
     * An int here, while the list beans keep sex as a string.
     */
    private int sex;
    private String avatarUrl = "";
    private String avatarStatus = "";
    /**
     * Read by isVip: any value above 0 means VIP.
     */
    private int vipType;
    private String age = "";
    private String signature = "";
    /**
     * A string, not a boolean; compare it as text.
     */
    private String isBinding = "";
    private String height = "";
    private String income = "";
    private String married = "";
    private String province = "";
    private String city = "";
    private String job = "";
    private String education = "";
    private String birthday = "";
    private String weight = "";
    private String constellation = "";
    private String bust = "";
    /**
     * These three are separate from qq, weixin and phone; isCompleteContact looks only at the
     * latter three.
     */
    private String qqShow = "";
    private String weiXinShow = "";
    private String phoneShow = "";
    /**
     * Starts at 0 until setGiftCount runs.
     */
    private int giftCount;

    /**
     * Any positive vipType counts: 2 gives true, 0 or -1 gives false.
     */
    public boolean isVip() {
        return vipType > 0;
    }

    /**
     * 联系方式：QQ、微信、手机至少填写一项
     */
    public boolean isCompleteContact() {
        // Any one of the three is enough: qq "", weixin "abc", phone "" gives true; all three
        // empty or null gives false.
        return !TextUtils.isEmpty(qq) || !TextUtils.isEmpty(weixin) || !TextUtils.isEmpty(phone);
    }

    /**
     * 详细资料：学历、职业、生日、体重、星座都已填写
     */
    public boolean isCompleteDetails() {
        // All five must be non-empty; weight "" alone makes it false. Province, city, height and
        // income are not checked here.
        return !TextUtils.isEmpty(education) && !TextUtils.isEmpty(job) && !TextUtils.isEmpty(birthday)
                && !TextUtils.isEmpty(weight) && !TextUtils.isEmpty(constellation);
    }

    /**
     * 居住地：省份和城市都已填写
     */
    public boolean isCompleteLivingPlace() {
        // Both are needed: province set with city "" gives false.
        return !TextUtils.isEmpty(province) && !TextUtils.isEmpty(city);
    }

    /**
     * 地图 API key，取自设置 R.string.map_ak（默认为空）
     */
    public String getAk() {
        // Reads the resource on every call and uses no field of this object, so each instance
        // returns the same value.
        return LokApp.getInstance().getString(R.string.map_ak);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * Accessors for qq are named getQQ/setQQ, so tools that derive property names from getters see
     * QQ, not qq.
     */
    public String getQQ() {
        return qq;
    }

    public void setQQ(String qq) {
        this.qq = qq;
    }

    public String getWeixin() {
        return weixin;
    }

    public void setWeixin(String weixin) {
        this.weixin = weixin;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getAvatarStatus() {
        return avatarStatus;
    }

    public void setAvatarStatus(String avatarStatus) {
        this.avatarStatus = avatarStatus;
    }

    public int getVipType() {
        return vipType;
    }

    public void setVipType(int vipType) {
        this.vipType = vipType;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getIsBinding() {
        return isBinding;
    }

    public void setIsBinding(String isBinding) {
        this.isBinding = isBinding;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getIncome() {
        return income;
    }

    public void setIncome(String income) {
        this.income = income;
    }

    public String getMarried() {
        return married;
    }

    public void setMarried(String married) {
        this.married = married;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getJob() {
        return job;
    }

    public void setJob(String job) {
        this.job = job;
    }

    public String getEducation() {
        return education;
    }

    public void setEducation(String education) {
        this.education = education;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getConstellation() {
        return constellation;
    }

    public void setConstellation(String constellation) {
        this.constellation = constellation;
    }

    public String getBust() {
        return bust;
    }

    public void setBust(String bust) {
        this.bust = bust;
    }

    public String getQQShow() {
        return qqShow;
    }

    public void setQQShow(String qqShow) {
        this.qqShow = qqShow;
    }

    public String getWeiXinShow() {
        return weiXinShow;
    }

    public void setWeiXinShow(String weiXinShow) {
        this.weiXinShow = weiXinShow;
    }

    public String getPhoneShow() {
        return phoneShow;
    }

    public void setPhoneShow(String phoneShow) {
        this.phoneShow = phoneShow;
    }

    public int getGiftCount() {
        return giftCount;
    }

    public void setGiftCount(int giftCount) {
        this.giftCount = giftCount;
    }
}
