package com.engine.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import weaver.conn.RecordSet;

/**
 * SQL through the host's RecordSet; rows are maps of lower-case column label to String value.
 */
public class DbTools {

    /**
     * Every value is read through getString, so numbers arrive as text (the tests compare "8.00").
     * No rows gives an empty list.
     */
    public static List<Map<String, Object>> getSqlToList(String sql, Object... params) {
        List<Map<String, Object>> list = new ArrayList<>();
        RecordSet rs = new RecordSet();
        rs.executeQuery(sql, params);
        while (rs.next()) {
            Map<String, Object> row = new HashMap<>();
            for (String column : rs.getColumnName()) {
                row.put(column, rs.getString(column));
            }
            list.add(row);
        }
        return list;
    }

    /**
     * 第一行, or an empty map when there is none
     */
    public static Map<String, Object> getSqlToMap(String sql, Object... params) {
        List<Map<String, Object>> list = getSqlToList(sql, params);
        // Later rows are ignored. get(...) on the empty map returns null.
        return list.isEmpty() ? new HashMap<>() : list.get(0);
    }

    public static boolean update(String sql, Object... params) {
        // Only RecordSet's success flag comes back, not a row count.
        return new RecordSet().executeUpdate(sql, params);
    }
}
