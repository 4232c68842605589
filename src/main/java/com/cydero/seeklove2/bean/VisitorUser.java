/*
 * Holds one recent visitor's id and avatar URL, both read-only strings.
 */
package com.cydero.seeklove2.bean;

/**
 * 最近访客，/app/user/visitor_list.php 的 data.msg.data[]
 */
public class VisitorUser {

    private String id;
    private String head_image;

    public String getId() {
        return id;
    }

    public String getHead_image() {
        return head_image;
    }
}
