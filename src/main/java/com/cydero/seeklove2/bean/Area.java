/*
 * Mutable pair of level and name. level is a plain int, so nothing here limits it to 1–3.
 */
package com.cydero.seeklove2.bean;

/**
 * 地区选择项；level 1 省，2 市，3 区县
 */
public class Area {

    private int level;
    private String areaName;

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getAreaName() {
        return areaName;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }
}
