/*
 * Checks leave submission and archiving against the balance table, the holiday-item choice, and
 * the leave and trip record queries, all on person 1 from the base rows. Submission splits each
 * leave day over the balance rows valid that day, oldest start first, writes one detail-table-2
 * row per part and moves those hours from wxsc to ztsc; archiving moves them from ztsc to yxsc.
 * The split and balance helpers read the results back as plain strings so each expectation is one
 * comparison of worked numbers.
 */
package com.engine.attendance.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.engine.attendance.workflow.action.askforleave.AskForLeaveWorkFlowArchivingAction;
import com.engine.attendance.workflow.action.askforleave.AskForLeaveWorkFlowSubmitAction;
import com.engine.attendance.workflow.service.AskForLeaveService;
import com.engine.attendance.workflow.service.BusinessTripsApplyService;
import com.engine.attendance.workflow.service.impl.AskForLeaveServiceImpl;
import com.engine.attendance.workflow.service.impl.BusinessTripsApplyServiceImpl;
import com.engine.common.exception.AttendanceRunTimeException;
import com.engine.common.util.DbTools;
import com.engine.common.util.ServiceUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import weaver.soa.workflow.request.RequestInfo;

public class LeaveTest extends AttendanceTestBase {

    /**
     * DAY1 and DAY2 fall in this month's open cycle; FAR lies a year ahead, past any cycle the
     * tests create.
     */
    private static final String DAY1 = TODAY.withDayOfMonth(1).toString();

    private static final String DAY2 = TODAY.withDayOfMonth(2).toString();

    private static final String FAR = TODAY.plusYears(1).toString();

    private final AskForLeaveService askForLeaveService = ServiceUtil.getService(AskForLeaveServiceImpl.class);

    /** Item 1 (年假) counted in hsdw, and person 1's open cycle of this month. */
    private static void leaveItem(String hsdw) {
        openCycleThisMonth();
        insert("uf_jcl_kq_kqxm", "id", 1, "mc", "年假", "hsdw", hsdw);
    }

    /**
     * A balance row of person 1 for item jqid, valid from sxrq through yqsxrq, with wxsc hours
     * unused and nothing in transit or used.
     */
    private static void balance(int id, int jqid, String sxrq, String yqsxrq, double wxsc) {
        insert("uf_jcl_kq_jqye", "id", id, "ygid", 1, "jqid", jqid, "sxrq", sxrq, "yqsxrq", yqsxrq,
                "wxsc", wxsc, "ztsc", 0, "yxsc", 0);
    }

    /** "wxsc/ztsc/yxsc" of a balance row. */
    private static Object balance(int id) {
        // Yields null when no row has that id.
        return DbTools.getSqlToMap("select concat(wxsc,'/',ztsc,'/',yxsc) b from uf_jcl_kq_jqye where id=?", id).get("b");
    }

    /** Detail table 2's rows as "glrq jqye sysc mainid glmxid", in insert order. */
    private static Object split() {
        // group_concat over no rows gives null, which is how a test sees that nothing was split.
        return DbTools.getSqlToMap("select group_concat(concat_ws(' ',glrq,jqye,sysc,mainid,glmxid) order by id separator '; ') s"
                + " from formtable_qjlc_dt2").get("s");
    }

    /** A leave request of main row 7, with the leave form's detail table 2. */
    private static RequestInfo leaveRequest(String mainFields, String... detailRows) {
        RequestInfo requestInfo = request(mainFields, detailRows);
        // Main row 7 is what each split row carries as its mainid.
        requestInfo.setMainId("7");
        // Table index 1 is the second detail table, where the split rows go.
        requestInfo.getDetailTableInfo().table(1).setTableDBName("formtable_qjlc_dt2");
        return requestInfo;
    }

    @Test
    public void submitSplitsEachDayOverTheBalanceRowsValidThatDayOldestFirst() {
        leaveItem("1");
        // Row 3 starts earliest but is valid only through DAY1; rows 1 and 2 stay valid until FAR.
        balance(3, 1, "2020-01-01", DAY1, 5);
        balance(1, 1, "2021-01-01", FAR, 10);
        balance(2, 1, "2022-01-01", FAR, 10);

        // whole days of an item counted in hours: 8 a day
        assertEquals("1", run(new AskForLeaveWorkFlowSubmitAction(),
                leaveRequest("qjry=1,sjqjlx=1,cxjqj=0", "id=11,ksrq=" + DAY1, "id=12,ksrq=" + DAY2)));

        // DAY1 needs 8 hours: row 3 gives its 5, row 1 the other 3; DAY2 takes row 3 no more, so
        // row 1 gives its remaining 7 and row 2 gives 1.
        assertEquals(DAY1 + " 3 5.00 7 11; " + DAY1 + " 1 3.00 7 11; " + DAY2 + " 1 7.00 7 12; " + DAY2 + " 2 1.00 7 12", split());
        // Each used hour moves from wxsc to ztsc: row 3 5 to 0 and 0 to 5, row 1 all 10 in
        // transit, row 2 keeps 9 of its 10.
        assertEquals("0.00/5.00/0.00", balance(3));
        assertEquals("0.00/10.00/0.00", balance(1));
        assertEquals("9.00/1.00/0.00", balance(2));
    }

    @Test
    public void submitAgainReplacesTheSplitOfTheSameMainRow() {
        leaveItem("0");
        balance(1, 1, "2021-01-01", FAR, 10);
        // a half day of an item counted in days
        RequestInfo requestInfo = leaveRequest("qjry=1,sjqjlx=1,cxjqj=1", "id=11,ksrq=" + DAY1);
        // The same request is submitted twice on purpose.
        assertEquals("1", run(new AskForLeaveWorkFlowSubmitAction(), requestInfo));
        assertEquals("1", run(new AskForLeaveWorkFlowSubmitAction(), requestInfo));

        // Only one split row remains for main row 7, and a half day of a day-counted item is 0.50.
        assertEquals(DAY1 + " 1 0.50 7 11", split());
        assertEquals("9.00/1.00/0.00", balance(1));
    }

    @Test
    public void submitStopsWhenBalanceIsShortOrADateIsOutsideTheOpenCycles() {
        leaveItem("1");
        balance(1, 1, "2021-01-01", FAR, 10);
        // 20 hours against 10 available fails on that day, naming the item's name from
        // uf_jcl_kq_kqxm.
        assertEquals("0 " + DAY1 + "对应的年假假期余额不足！", run(new AskForLeaveWorkFlowSubmitAction(),
                leaveRequest("qjry=1,sjqjlx=1,cxjqj=3", "id=11,ksrq=" + DAY1 + ",qjsc=20")));
        // A refused submission writes no split rows and leaves the balance untouched.
        assertNull(split());
        assertEquals("10.00/0.00/0.00", balance(1));

        String last = TODAY.minusMonths(1).toString();
        // A date of last month is refused by the cycle check, here in time-interval mode.
        assertEquals("0 请假日期:" + last + "不在当前月份对应考勤周期内无法再提交请假！", run(new AskForLeaveWorkFlowSubmitAction(),
                leaveRequest("qjry=1,sjqjlx=1,cxjqj=2", "id=11,ksrq=" + last + ",qjsc=2")));
    }

    @Test
    public void archiveMovesTheReservedHoursFromInTransitToUsed() {
        leaveItem("1");
        balance(1, 1, "2021-01-01", FAR, 10);
        balance(2, 1, "2022-01-01", FAR, 10);
        // 6 hours on DAY1 come from row 1; on DAY2 row 1 gives its last 4 and row 2 gives 2.
        assertEquals("1", run(new AskForLeaveWorkFlowSubmitAction(),
                leaveRequest("qjry=1,sjqjlx=1,cxjqj=2", "id=11,ksrq=" + DAY1 + ",qjsc=6", "id=12,ksrq=" + DAY2 + ",qjsc=6")));

        RequestInfo requestInfo = leaveRequest("qjry=1,sjqjlx=1", "id=11,ksrq=" + DAY1);
        // Feeds each split row back as a table-2 row with its own id, jqye and sysc, the values
        // archiving reads.
        for (Map<String, Object> row : DbTools.getSqlToList("select id,jqye,sysc from formtable_qjlc_dt2")) {
            requestInfo.getDetailTableInfo().table(1).getRows()
                    .add(new RequestInfo.Row(row.get("id").toString(), cells("jqye=" + row.get("jqye") + ",sysc=" + row.get("sysc"))));
        }
        assertEquals("1", run(new AskForLeaveWorkFlowArchivingAction(), requestInfo));

        // Row 1's 10 hours in transit all become used, and row 2's 2, leaving its 8 unused.
        assertEquals("0.00/0.00/10.00", balance(1));
        assertEquals("8.00/0.00/2.00", balance(2));
    }

    private Map<String, Object> holidayItem(String jqlx) {
        Map<String, Object> params = new HashMap<>();
        params.put("mainTableData", cells("qjry=1,jqlx=" + jqlx));
        // The detail dates are given out of order on purpose.
        params.put("detailTableData", Arrays.asList(cells("ksrq=" + DAY2), cells("ksrq=" + DAY1)));
        return askForLeaveService.getUesdHolidayItem(params);
    }

    private static String item(Map<String, Object> result) {
        // Joins the result fields jqlx, mc, hsdw, hsl and jcbyxsyqjb into one comparable string.
        return result.get("jqlx") + " " + result.get("mc") + " " + result.get("hsdw") + " " + result.get("hsl") + " " + result.get("jcbyxsyqjb");
    }

    @Test
    public void holidayItemIsThePriorityItemWhileItHasBalanceOnEveryDay() {
        // Both items name item 2 in yxsydjb, but only item 4 has jcbyxsyqjb set to 1.
        insert("uf_jcl_kq_kqxm", "id", 1, "mc", "年假", "hsdw", "1", "hsl", 8, "qzsyyxjb", 1, "jcbyxsyqjb", 0, "yxsydjb", 2);
        insert("uf_jcl_kq_kqxm", "id", 4, "mc", "事假", "hsdw", "1", "hsl", 8, "qzsyyxjb", 1, "jcbyxsyqjb", 1, "yxsydjb", 2);
        insert("uf_jcl_kq_kqxm", "id", 2, "mc", "调休", "hsdw", "0", "hsl", 1);
        balance(1, 2, "2021-01-01", FAR, 3);

        // Item 1, with jcbyxsyqjb 0, comes back as itself.
        assertEquals("1 年假 1 8.00 0", item(holidayItem("1")));
        // Item 4 gives way to item 2 while item 2 has balance on both days.
        assertEquals("2 调休 0 1.00 1", item(holidayItem("4")));

        DbTools.update("update uf_jcl_kq_jqye set wxsc=0");
        // With item 2's balance at zero, item 4 comes back as itself.
        assertEquals("4 事假 1 8.00 0", item(holidayItem("4")));
    }

    @Test
    public void holidayItemThrowsWhenThePriorityItemCoversOnlySomeDays() {
        insert("uf_jcl_kq_kqxm", "id", 4, "mc", "事假", "qzsyyxjb", 1, "jcbyxsyqjb", 1, "yxsydjb", 2);
        insert("uf_jcl_kq_kqxm", "id", 2, "mc", "调休");
        // The balance is valid only through DAY1, so it covers DAY1 but not DAY2.
        balance(1, 2, "2021-01-01", DAY1, 3);
        try {
            holidayItem("4");
            fail();
        } catch (AttendanceRunTimeException e) {
            assertEquals("优先使用的调休余额不足", e.getMessage());
        }
    }

    private static List<Object> ids(Map<String, Object> result) {
        // Pulls the id of each row in the result list, in the order returned.
        return ((List<Map<String, Object>>) result.get("result")).stream().map(row -> row.get("id")).collect(Collectors.toList());
    }

    @Test
    public void leaveRecordsAreThePersonsMatchingDetailRowsNotCancelled() {
        // Main rows 1 and 2 cover DAY1 to DAY2 with items 1 and 2; row 3 lies at FAR.
        insert("uf_jcl_kq_qjjl", "id", 1, "qjry", 1, "jqlx", 1, "ksrq", DAY1, "jsrq", DAY2);
        insert("uf_jcl_kq_qjjl", "id", 2, "qjry", 1, "jqlx", 2, "ksrq", DAY1, "jsrq", DAY2);
        insert("uf_jcl_kq_qjjl", "id", 3, "qjry", 1, "jqlx", 1, "ksrq", FAR, "jsrq", FAR);
        insert("uf_jcl_kq_qjjl_dt1", "id", 1, "mainid", 1, "ksrq", DAY1, "qjsc", 8);
        // Detail row 2 is marked cancelled (cxqj=1).
        insert("uf_jcl_kq_qjjl_dt1", "id", 2, "mainid", 1, "ksrq", DAY2, "cxqj", 1);
        insert("uf_jcl_kq_qjjl_dt1", "id", 3, "mainid", 2, "ksrq", DAY1);
        insert("uf_jcl_kq_qjjl_dt1", "id", 4, "mainid", 3, "ksrq", FAR);

        // businessTripsType carries the leave item here, and the dates bound the search.
        Map<String, Object> params = new HashMap<>(cells("targetUserId=1,businessTripsType=1,startDate=" + DAY1 + ",endDate=" + DAY2));
        Map<String, Object> result = askForLeaveService.getAskForLeaveRecordList(params);
        // Detail row 2 is cancelled, row 3 is item 2 and row 4 is out of range, so only id 1
        // remains.
        assertEquals(Arrays.asList("1"), ids(result));
        assertEquals("8.00", ((List<Map<String, Object>>) result.get("result")).get(0).get("qjsc"));

        params.put("targetUserId", "2");
        // A person with no records gets null under result, not an empty list.
        assertEquals(null, askForLeaveService.getAskForLeaveRecordList(params).get("result"));
    }

    @Test
    public void tripRecordsAreThePersonsMatchingDetailRows() {
        BusinessTripsApplyService service = ServiceUtil.getService(BusinessTripsApplyServiceImpl.class);
        insert("uf_jcl_kq_ccjl", "id", 1, "ccr", 1, "cclx", 1, "ksrq", DAY1, "jsrq", DAY2);
        insert("uf_jcl_kq_ccjl", "id", 2, "ccr", 1, "cclx", 2, "ksrq", DAY1, "jsrq", DAY2);
        // Row 3 belongs to person 2 and row 2 is type 2.
        insert("uf_jcl_kq_ccjl", "id", 3, "ccr", 2, "cclx", 1, "ksrq", DAY1, "jsrq", DAY2);
        insert("uf_jcl_kq_ccjl_dt1", "id", 1, "mainid", 1, "ksrq", DAY1, "ccsc", 8);
        insert("uf_jcl_kq_ccjl_dt1", "id", 2, "mainid", 2, "ksrq", DAY1);
        insert("uf_jcl_kq_ccjl_dt1", "id", 3, "mainid", 3, "ksrq", DAY1);

        // No startDate is given, only endDate.
        Map<String, Object> params = new HashMap<>(cells("targetUserId=1,businessTripsType=1,endDate=" + DAY2));
        Map<String, Object> result = service.getBusinessTripsApplyList(params);
        assertEquals(Arrays.asList("1"), ids(result));
        assertEquals("8.00", ((List<Map<String, Object>>) result.get("result")).get(0).get("ccsc"));

        params.put("targetUserId", "3");
        // Person 3 has no trips, so result is null rather than an empty list.
        assertEquals(null, service.getBusinessTripsApplyList(params).get("result"));
    }
}
