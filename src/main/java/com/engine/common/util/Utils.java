/*
 * Decimal-exact addition and subtraction of doubles, and a lookup from form table name to mode id.
 */
package com.engine.common.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class Utils {

    public static double add(double a, double b) {
        // BigDecimal.valueOf goes through each double's shortest decimal text, so add(0.1, 0.2)
        // gives 0.3 rather than 0.30000000000000004.
        return BigDecimal.valueOf(a).add(BigDecimal.valueOf(b)).doubleValue();
    }

    public static double subtract(double a, double b) {
        return BigDecimal.valueOf(a).subtract(BigDecimal.valueOf(b)).doubleValue();
    }

    /**
     * 表单表名 -> 建模模块id
     */
    public static Map<String, Object> getFormmodeIdMap() {
        Map<String, Object> formmodeIdMap = new HashMap<>();
        String sql = "select b.tablename,a.id from modeinfo a join workflow_bill b on a.formid=b.id";
        for (Map<String, Object> row : DbTools.getSqlToList(sql)) {
            // A table name joined to several modes keeps the id of the last row read.
            formmodeIdMap.put(row.get("tablename").toString(), row.get("id"));
        }
        return formmodeIdMap;
    }
}
