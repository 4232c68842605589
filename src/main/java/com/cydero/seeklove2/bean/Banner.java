/*
 * Unlike id and link, image has no setter, so only code that fills fields directly can set it.
 */
package com.cydero.seeklove2.bean;

/**
 * 首页轮播图；本地轮播图的 id 为图片资源 id，服务端轮播图带图片地址 image
 */
public class Banner {

    private int id;
    private String image;
    private String link;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getImage() {
        return image;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
