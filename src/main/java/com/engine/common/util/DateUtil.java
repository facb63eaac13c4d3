/*
 * Parses and formats the two text forms yyyy-MM-dd and yyyy-MM-dd HH:mm:ss with shared formatters,
 * which DateTimeFormatter allows because it is immutable.
 */
package com.engine.common.util;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class DateUtil {

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * "yyyy-MM-dd" (start of that day) or "yyyy-MM-dd HH:mm:ss"
     */
    public static LocalDateTime getTime(String time) {
        // Length alone picks the format: ten characters is a bare date taken as midnight; any
        // other length must be the full date-time, or parsing throws DateTimeParseException.
        if (time.length() == 10) {
            return LocalDate.parse(time, DATE).atStartOfDay();
        }
        return LocalDateTime.parse(time, DATE_TIME);
    }

    /**
     * 当前日期, "yyyy-MM-dd"
     */
    public static String getCurrentDate() {
        return LocalDate.now().format(DATE);
    }
}
