/*
 * Gson fills thumb by field name from data.msg; there is no setter.
 */
package com.cydero.seeklove2.bean;

/**
 * 他人相册中的照片
 */
public class AlbumRobot {

    private String thumb;

    public String getThumb() {
        return thumb;
    }
}
