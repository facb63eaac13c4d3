package com.engine.attendance.workflow;

import static org.junit.Assert.assertTrue;

import com.engine.common.util.CommonUtil;
import com.engine.common.util.DbTools;

import java.time.LocalDate;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;

import weaver.interfaces.workflow.action.Action;
import weaver.soa.workflow.request.RequestInfo;

/**
 * Rows in the MariaDB of scripts/db.sh: person 1 in department 5, whose parents are 3 and 1, and
 * subcompany 9; cycle name 1 of the form mode uf_jcl_kq_kqzqmc (mode id 1).
 */
public abstract class AttendanceTestBase {

    /**
     * Read once per class load. Tests assume the day doesn't change during a run.
     */
    protected static final LocalDate TODAY = LocalDate.now();

    /**
     * Every table a test writes must be listed here, or its rows carry into later tests.
     */
    private static final String[] TABLES = {"hrmresource", "hrmdepartment", "uf_jcl_kq_kqxm", "uf_jcl_kq_jqye",
            "uf_jcl_kq_qjjl", "uf_jcl_kq_qjjl_dt1", "uf_jcl_kq_ccjl", "uf_jcl_kq_ccjl_dt1", "uf_jcl_kq_kqzqmc",
            "uf_jcl_kq_kqzq", "uf_jcl_kq_kqzq_dt1", "uf_jcl_kq_bdkjl", "uf_jcl_syfw", "formtable_qjlc_dt2"};

    @Before
    public void resetRows() {
        for (String table : TABLES) {
            // Whole tables are cleared. A missing table fails setup through assertTrue.
            assertTrue(DbTools.update("delete from " + table));
        }
        // Chain 5 → 3 → 1. Department 1's parent 0 has no row.
        insert("hrmdepartment", "id", 1, "supdepid", 0);
        insert("hrmdepartment", "id", 3, "supdepid", 1);
        insert("hrmdepartment", "id", 5, "supdepid", 3);
        insert("hrmresource", "id", 1, "departmentid", 5, "subcompanyid1", 9);
        // The cycle name that cycle rows reference through mc.
        insert("uf_jcl_kq_kqzqmc", "id", 1, "mc", "标准周期");
    }

    protected static void insert(String table, Object... columnsAndValues) {
        Map<String, Object> row = new LinkedHashMap<>();
        // Arguments alternate column and value, kept in the order given. An odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            row.put((String) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        assertTrue(CommonUtil.insertBatch(Collections.singletonList(row), table));
    }

    /** Assigns cycle name 1 to an object of the given type (0 person, 1 department, 2 subcompany). */
    protected static void assignCycleName(int dxlx, int dx) {
        // Each call adds a row, so repeated calls assign the same name again.
        insert("uf_jcl_syfw", "modeid", 1, "dataid", 1, "dxlx", dxlx, "dx", dx);
    }

    /** A cycle of cycle name 1 over the whole month of {@code month}, closing on closeDate at 18:00. */
    protected static void cycle(int id, LocalDate month, LocalDate closeDate) {
        // jsrq is the month's last day through lengthOfMonth, so February gives the 28th or 29th.
        insert("uf_jcl_kq_kqzq", "id", id, "mc", 1, "nd", month.getYear(), "yf", month.getMonthValue(),
                "ksrq", month.withDayOfMonth(1).toString(), "jsrq", month.withDayOfMonth(month.lengthOfMonth()).toString(),
                "gzrq", closeDate.toString(), "gzsj", "18:00");
    }

    /** Person 1's only open cycle: this month. */
    protected static void openCycleThisMonth() {
        assignCycleName(0, 1);
        // Closing five days ahead keeps the cycle open all through the test.
        cycle(1, TODAY, TODAY.plusDays(5));
    }

    protected static Map<String, Object> cycleDates(LocalDate month) {
        // Same keys as each entry of the service's "data", so assertEquals compares maps by value.
        Map<String, Object> dates = new HashMap<>();
        dates.put("startDate", month.withDayOfMonth(1).toString());
        dates.put("endDate", month.withDayOfMonth(month.lengthOfMonth()).toString());
        return dates;
    }

    /** A request with main fields "a=1,b=2" and detail table 1 rows in the same form. */
    protected static RequestInfo request(String mainFields, String... detailRows) {
        RequestInfo requestInfo = new RequestInfo();
        // The main id stays unset unless a test sets it.
        requestInfo.setRequestid("100");
        requestInfo.getMainFields().putAll(cells(mainFields));
        for (String detailRow : detailRows) {
            Map<String, String> cells = cells(detailRow);
            // An "id" cell becomes the row id, as with Host's "-d".
            requestInfo.getDetailTableInfo().table(0).getRows().add(new RequestInfo.Row(cells.remove("id"), cells));
        }
        return requestInfo;
    }

    protected static Map<String, String> cells(String fields) {
        Map<String, String> cells = new LinkedHashMap<>();
        for (String field : fields.split(",")) {
            // A field without "=" throws, and no value can contain ",".
            String[] pair = field.split("=", 2);
            cells.put(pair[0], pair[1]);
        }
        return cells;
    }

    /** The action's code, followed by its message when it set one. */
    protected static String run(Action action, RequestInfo requestInfo) {
        String code = action.execute(requestInfo);
        String message = requestInfo.getRequestManager().getMessagecontent();
        // For example "1", or "0 " followed by the message.
        return message == null ? code : code + " " + message;
    }
}
