/*
 * Only one unit, HOUR, is defined; getKey yields its stored code "1".
 */
package com.engine.attendance.enums;

/**
 * 核算单位, as stored in uf_jcl_kq_kqxm.hsdw
 */
public enum AccountingUnitEnum {

    HOUR("1");

    private final String key;

    AccountingUnitEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
