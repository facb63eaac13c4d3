/*
 * Stored checkbox codes: "1" when checked, "0" when not, read through getKey.
 */
package com.engine.attendance.enums;

/**
 * 复选框取值
 */
public enum CheckBoxEnum {

    CHECKED("1"),
    UNCHECKED("0");

    private final String key;

    CheckBoxEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
