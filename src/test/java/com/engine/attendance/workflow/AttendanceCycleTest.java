/*
 * Checks, against the test database, which of a person's attendance cycles count as open and how
 * the workflow check actions treat dates in and out of them. Each test starts from the base
 * class's wiped and reseeded rows, adds cycle-name assignments and cycles through its helpers,
 * then either calls the cycle service directly or runs an action, whose outcome reads as its code
 * followed by any message. The expectations treat a cycle as open only when it is this or last
 * month's and its close date is not yet past, unless a detail row naming one of the person's
 * departments overrides that close.
 */
package com.engine.attendance.workflow;

import static org.junit.Assert.assertEquals;

import com.engine.attendance.workflow.service.MakeUpClockInService;
import com.engine.attendance.workflow.service.impl.MakeUpClockInServiceImpl;
import com.engine.attendance.workflow.action.EliminationsAskForLeaveAction;
import com.engine.attendance.workflow.action.EliminationsEvctionCheckAction;
import com.engine.attendance.workflow.action.EvctionCheckAction;
import com.engine.attendance.workflow.action.MakeUpClockInAction;
import com.engine.attendance.workflow.action.OvertimePlanCheckAction;
import com.engine.attendance.workflow.action.OvertimeResultCheckAction;
import com.engine.common.util.DbTools;
import com.engine.common.util.ServiceUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class AttendanceCycleTest extends AttendanceTestBase {

    private final MakeUpClockInService service = ServiceUtil.getService(MakeUpClockInServiceImpl.class);

    /**
     * Always asks for person 1 as of today, passing the date in ISO form.
     */
    private Map<String, Object> openCycles() {
        Map<String, Object> params = new HashMap<>();
        params.put("userId", "1");
        params.put("submitDate", TODAY.toString());
        return service.getKqCycleTimeIntervalCmd(params);
    }

    @Test
    public void openCyclesAreThoseOfThisAndLastMonthNotYetClosed() {
        // Person 1 is assigned directly (dxlx 0); this month's cycle closes today and counts, last
        // month's closed yesterday, and the one two months back is left out despite its later
        // close.
        assignCycleName(0, 1);
        cycle(1, TODAY, TODAY);
        cycle(2, TODAY.minusMonths(1), TODAY.minusDays(1));
        cycle(3, TODAY.minusMonths(2), TODAY.plusDays(5));

        Map<String, Object> result = openCycles();
        assertEquals(true, result.get("status"));
        // data is a list of startDate/endDate maps, one per open cycle.
        assertEquals(Collections.singletonList(cycleDates(TODAY)), result.get("data"));
    }

    @Test
    public void aDepartmentsOwnCloseReturnsTheCycleThroughItsRow() {
        assignCycleName(0, 1);
        // Both cycles' own close dates are already past, so anything open must come through a dt1
        // row.
        cycle(1, TODAY, TODAY.minusDays(1));
        cycle(2, TODAY.minusMonths(1), TODAY.minusDays(1));
        // another department's later close keeps this month closed for person 1
        insert("uf_jcl_kq_kqzq_dt1", "mainid", 1, "tsbm", "8,9", "gzrq", TODAY.plusDays(5).toString(), "gzsj", "18:00");
        // the parent department 3 closes last month later
        insert("uf_jcl_kq_kqzq_dt1", "mainid", 2, "tsbm", "7,3", "gzrq", TODAY.toString(), "gzsj", "09:00");

        // Only last month is expected: its dt1 row names department 3, a parent of person 1's
        // department 5, and its close of today reopens that cycle for person 1.
        assertEquals(Collections.singletonList(cycleDates(TODAY.minusMonths(1))), openCycles().get("data"));
    }

    @Test
    public void statusIsFalseWithoutAssignmentOrOnAnUnreadableCycleAndDataEmptyWhenAllClosed() {
        // Without any assignment the query reports status false even though a cycle with a later
        // close exists.
        cycle(1, TODAY, TODAY.plusDays(5));
        assertEquals(false, openCycles().get("status"));

        // Assigning by department 5 (dxlx 1) makes the same cycle visible to person 1.
        assignCycleName(1, 5);
        assertEquals(Arrays.asList(cycleDates(TODAY)), openCycles().get("data"));

        // With every close moved to yesterday nothing is open, which still counts as success with
        // an empty list.
        DbTools.update("update uf_jcl_kq_kqzq set gzrq=?", TODAY.minusDays(1).toString());
        Map<String, Object> result = openCycles();
        assertEquals(true, result.get("status"));
        assertEquals(Collections.emptyList(), result.get("data"));

        // a cycle row without its close time can't be read: the failure is not a success
        insert("uf_jcl_kq_kqzq", "id", 2, "mc", 1, "nd", TODAY.minusMonths(1).getYear(), "yf", TODAY.minusMonths(1).getMonthValue(), "gzrq", TODAY.toString());
        assertEquals(false, openCycles().get("status"));
    }

    @Test
    public void tripCheckPassesDatesInOpenCyclesBothEndsIncluded() {
        openCycleThisMonth();
        // The first and last day of the month both pass, so the cycle's bounds are inclusive.
        String start = TODAY.withDayOfMonth(1).toString();
        String end = TODAY.withDayOfMonth(TODAY.lengthOfMonth()).toString();
        // ccr names the traveller; each ksrq is its own detail row, and "1" is the success code.
        assertEquals("1", run(new EvctionCheckAction(), request("ccr=1", "ksrq=" + start, "ksrq=" + end)));

        // The first day of next month lies just past the cycle, so the code is "0" and the message
        // names that date.
        String next = TODAY.plusMonths(1).withDayOfMonth(1).toString();
        assertEquals("0 出差日期:" + next + "不在当前月份对应考勤周期内无法再提交出差！",
                run(new EvctionCheckAction(), request("ccr=1", "ksrq=" + start, "ksrq=" + next)));
    }

    @Test
    public void checksStopWithoutAnAssignedOrOpenCycle() {
        // No assignment at all gives the first message; an assignment whose only cycle is closed
        // gives the second.
        assertEquals("0 该人员没有考勤周期！", run(new EvctionCheckAction(), request("ccr=1", "ksrq=" + TODAY)));

        // Assigns by subcompany 9 (dxlx 2), person 1's subcompany.
        assignCycleName(2, 9);
        cycle(1, TODAY, TODAY.minusDays(1));
        assertEquals("0 申请人员当前时间没有考勤周期，请联系管理员！", run(new EvctionCheckAction(), request("ccr=1", "ksrq=" + TODAY)));
    }

    @Test
    public void overtimePlanCheck() {
        openCycleThisMonth();
        assertEquals("1", run(new OvertimePlanCheckAction(), request("jbry=1", "ksrq=" + TODAY)));

        String last = TODAY.minusMonths(1).toString();
        // One out-of-cycle row fails the whole request, and the message names that row's date.
        assertEquals("0 加班计划日期:" + last + "不在当前月份对应考勤周期内无法再提交！",
                run(new OvertimePlanCheckAction(), request("jbry=1", "ksrq=" + TODAY, "ksrq=" + last)));
    }

    @Test
    public void overtimeResultCheck() {
        openCycleThisMonth();
        // jbry and ksrq are both main fields here with no detail rows, so this check reads its
        // date from the main table.
        assertEquals("1", run(new OvertimeResultCheckAction(), request("jbry=1,ksrq=" + TODAY)));

        String last = TODAY.minusMonths(1).toString();
        assertEquals("0 加班结果日期:" + last + "不在当前月份对应考勤周期内无法再提交！",
                run(new OvertimeResultCheckAction(), request("jbry=1,ksrq=" + last)));
    }

    @Test
    public void tripCancellationChecksReferencedRowsNotYetCancelled() {
        openCycleThisMonth();
        String last = TODAY.minusMonths(1).toString();
        insert("uf_jcl_kq_ccjl_dt1", "id", 1, "ksrq", TODAY.toString());
        // Row 2 is last month but already marked cancelled (cxcc=1), so referencing it does not
        // fail the check.
        insert("uf_jcl_kq_ccjl_dt1", "id", 2, "ksrq", last, "cxcc", 1);
        insert("uf_jcl_kq_ccjl_dt1", "id", 3, "ksrq", last);
        // row 3 is only referenced by a row that is not a trip cancellation
        assertEquals("1", run(new EliminationsEvctionCheckAction(),
                request("xjr=1", "cx=1,cxlyid=1", "cx=1,cxlyid=2", "cx=0,cxlyid=3")));

        // Row 3 is last month and not yet cancelled, and now a cx=1 row points at it.
        assertEquals("0 销差日期:" + last + "不在当前月份对应考勤周期内无法再销差！",
                run(new EliminationsEvctionCheckAction(), request("xjr=1", "cx=1,cxlyid=1", "cx=1,cxlyid=3")));
    }

    @Test
    public void leaveCancellationChecksReferencedRowsNotYetCancelled() {
        openCycleThisMonth();
        String last = TODAY.minusMonths(1).toString();
        insert("uf_jcl_kq_qjjl_dt1", "id", 1, "ksrq", TODAY.toString());
        // cxqj=1 marks row 2 as already cancelled, the part cxcc plays for trips, so referencing
        // it passes.
        insert("uf_jcl_kq_qjjl_dt1", "id", 2, "ksrq", last, "cxqj", 1);
        insert("uf_jcl_kq_qjjl_dt1", "id", 3, "ksrq", last);
        assertEquals("1", run(new EliminationsAskForLeaveAction(), request("xjr=1", "cx=1,cxlyid=1", "cx=1,cxlyid=2")));

        // Row 3 is last month and not yet cancelled, so its cancellation is refused.
        assertEquals("0 销假日期:" + last + "不在当前月份对应考勤周期内无法再销假！",
                run(new EliminationsAskForLeaveAction(), request("xjr=1", "cx=1,cxlyid=3")));
    }

    @Test
    public void makeUpClockInCountsNewMergedAndStoredRowsPerCycleAgainstTheLimit() {
        assignCycleName(0, 1);
        cycle(1, TODAY, TODAY.plusDays(5));
        cycle(2, TODAY.minusMonths(1), TODAY.plusDays(5));
        // Item 1 allows 3 per cycle and names item 2 in hbjrdkqxm, so type-2 rows count toward
        // item 1, as the expected total below shows; item 2's own limit is 9.
        insert("uf_jcl_kq_kqxm", "id", 1, "xzsydcs", 3, "hbjrdkqxm", 2);
        insert("uf_jcl_kq_kqxm", "id", 2, "xzsydcs", 9);
        String day = TODAY.withDayOfMonth(1).toString();
        String lastMonth = TODAY.minusMonths(1).withDayOfMonth(1).toString();
        insert("uf_jcl_kq_bdkjl", "bdkry", 1, "bdklx", 1, "dkrq", day);
        insert("uf_jcl_kq_bdkjl", "bdkry", 1, "bdklx", 1, "dkrq", lastMonth);
        // This record belongs to person 2 and stays out of person 1's count.
        insert("uf_jcl_kq_bdkjl", "bdkry", 2, "bdklx", 1, "dkrq", day);

        // this month: 1 new + 1 merged + 1 stored = 3, the limit; last month: 1 new + 1 stored
        String[] rows = {"bdkrq=" + day + ",bdklx=1", "bdkrq=" + day + ",bdklx=2", "bdkrq=" + lastMonth + ",bdklx=1"};
        // A total of 3 is at the limit, not over it, so the request passes.
        assertEquals("1", run(new MakeUpClockInAction(), request("bdkry=1", rows)));

        // One more stored record this month makes 4, over item 1's limit of 3.
        insert("uf_jcl_kq_bdkjl", "bdkry", 1, "bdklx", 1, "dkrq", TODAY.toString());
        assertEquals("0 考勤项目已达到补打卡上限！", run(new MakeUpClockInAction(), request("bdkry=1", rows)));
    }

    @Test
    public void makeUpClockInStopsOnADateOutsideOrATypeWithoutItem() {
        openCycleThisMonth();
        String last = TODAY.minusMonths(1).toString();
        // Only this month is open, so last month's date is refused before any limit is counted.
        assertEquals("0 补打卡日期:" + last + "不在当前月份对应考勤周期内无法再补打卡！",
                run(new MakeUpClockInAction(), request("bdkry=1", "bdkrq=" + last + ",bdklx=1")));

        // With no uf_jcl_kq_kqxm row for type 1 the action reports a generic error rather than
        // passing.
        assertEquals("0 补打卡校验出现异常，请联系管理员！",
                run(new MakeUpClockInAction(), request("bdkry=1", "bdkrq=" + TODAY + ",bdklx=1")));
    }
}
