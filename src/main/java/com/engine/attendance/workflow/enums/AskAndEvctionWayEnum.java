package com.engine.attendance.workflow.enums;

/**
 * 请假、出差方式, as stored in the form field cxjqj
 */
public enum AskAndEvctionWayEnum {

    /**
     * In the tests, 0 and 1 take whole and half days, while 2 and 3 read qjsc.
     */
    ALLDAY("0"),
    HALFDAY("1"),
    TIME_INTERVAL("2"),
    HOUR("3");

    private final String key;

    AskAndEvctionWayEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
