/*
 * Blocks a trip-cancellation request when any cancelled trip row starts outside the applicant's
 * current attendance cycles. The applicant's cycles for today's date come from the clock-in
 * service. The trip detail rows named by the form and not yet flagged cancelled are read from the
 * database, and each start date must fall within at least one cycle. A failure sets a message on
 * the request manager and returns "0"; otherwise the method returns "1".
 */
package com.engine.attendance.workflow.action;

import com.engine.attendance.workflow.service.MakeUpClockInService;
import com.engine.attendance.workflow.service.impl.MakeUpClockInServiceImpl;
import com.engine.common.util.CommonUtil;
import com.engine.common.util.DateUtil;
import com.engine.common.util.DbTools;
import com.engine.common.util.ServiceUtil;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weaver.general.Util;
import weaver.interfaces.workflow.action.Action;
import weaver.soa.workflow.request.RequestInfo;

public class EliminationsEvctionCheckAction implements Action {

    private static final Logger log = LoggerFactory.getLogger(EliminationsEvctionCheckAction.class);

    private MakeUpClockInService makeUpClockInService = ServiceUtil.getService(MakeUpClockInServiceImpl.class);

    @Override
    public String execute(RequestInfo requestInfo) {

        // 流程ID
        String requestid = requestInfo.getRequestid();
        // 主表信息
        HashMap<String, String> mainTableData = CommonUtil.getMainTableInfo(requestInfo);
        // 销差明细
        List<Map<String, String>> detailTableData = CommonUtil.getDetailTableInfo(requestInfo, 0);

        // 销差人
        String xjr = mainTableData.get("xjr");
        // 获取销差人 当前时间最近的考勤周期
        Map<String, Object> params = Maps.newHashMap();
        params.put("userId", xjr);
        params.put("submitDate", DateUtil.getCurrentDate());
        // The reply yields "status" as a boolean and "data" as cycles, each a map with startDate
        // and endDate. The applicant id is the xjr field of the main table.
        Map<String, Object> dataMap = makeUpClockInService.getKqCycleTimeIntervalCmd(params);
        List<Map<String, Object>> dateList = (List<Map<String, Object>>) dataMap.get("data");
        boolean status = (boolean) dataMap.get("status");
        // The status flag is checked before the cycle list is touched.
        if (!status) {
            log.error("该人员没有考勤周期");
            // Every failure branch shares this message id pattern around the request id and
            // differs only in its text.
            requestInfo.getRequestManager().setMessageid("11111" + requestid + "22222");
            requestInfo.getRequestManager().setMessagecontent("该人员没有考勤周期！");
            return "0";
        }
        if (dateList.size() == 0) {
            log.error("申请人员当前时间没有考勤周期，请联系管理员！");
            requestInfo.getRequestManager().setMessageid("11111" + requestid + "22222");
            requestInfo.getRequestManager().setMessagecontent("申请人员当前时间没有考勤周期，请联系管理员！");
            return "0";
        }
        // 取出销差来源为出差的
        detailTableData = detailTableData.stream().filter(e -> "1".equals(e.get("cx"))).collect(Collectors.toList());
        // Each cxlyid points at a row id in the trip detail table queried below.
        List<String> detailIds = detailTableData.stream().map(e -> e.get("cxlyid")).collect(Collectors.toList());
        // For two ids this builds "?,?", which keeps the number of placeholders equal to the
        // number of bound values.
        String placeholders = detailIds.stream().map(id -> "?").collect(Collectors.joining(","));
        // Trip rows already flagged as cancelled in cxcc are left out and never block; with no ids
        // there is nothing to look up.
        String sql = "select id,ksrq from uf_jcl_kq_ccjl_dt1 where (cxcc is null or  cxcc <> '1') and id in (" + placeholders + ")";
        List<Map<String, Object>> detailList = detailIds.isEmpty() ? new ArrayList<>() : DbTools.getSqlToList(sql, detailIds.toArray(new String[0]));

        //销差明细中属于出差的销差日期是否在当前考勤周期内
        for (Map<String, Object> detailTable : detailList) {
            // The start date is read from the stored trip row, with null turned into an empty
            // string.
            String ksrq = Util.null2String(detailTable.get("ksrq"));
            boolean mark = true;
            for (Map<String, Object> date : dateList) {
                String startDate = Util.null2String(date.get("startDate"));
                String endDate = Util.null2String(date.get("endDate"));
                // The range is inclusive on both ends, startDate <= ksrq <= endDate. The inner
                // loop does not break, but one hit already clears mark.
                if (DateUtil.getTime(startDate).compareTo(DateUtil.getTime(ksrq)) <= 0 && DateUtil.getTime(endDate).compareTo(DateUtil.getTime(ksrq)) >= 0) {
                    mark = false;
                }
            }
            // Only the first row found outside every cycle is reported.
            if (mark) {
                log.error("销差日期:{}，已关账无法销差", ksrq);
                requestInfo.getRequestManager().setMessageid("11111" + requestid + "22222");
                requestInfo.getRequestManager().setMessagecontent("销差日期:" + ksrq + "不在当前月份对应考勤周期内无法再销差！");
                return "0";
            }
        }

        return "1";
    }
}
