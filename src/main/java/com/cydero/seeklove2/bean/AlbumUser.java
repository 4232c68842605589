/*
 * Read-only holder whose four fields, status included, are all strings, so "1" to "3" arrive as
 * text, not ints.
 */
package com.cydero.seeklove2.bean;

import java.io.Serializable;

/**
 * 我的相册中的照片，/app/user/photos.php 的 data.msg[]；status 1 审核中，2 审核不通过，3 审核通过
 */
public class AlbumUser implements Serializable {

    private String id;
    private String path;
    private String thumb;
    private String status;

    public String getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public String getThumb() {
        return thumb;
    }

    public String getStatus() {
        return status;
    }
}
