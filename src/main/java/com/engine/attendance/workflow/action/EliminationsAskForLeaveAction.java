/*
 * Blocks a leave-cancellation request when any cancelled leave row starts outside the applicant's
 * current attendance cycles. It asks the clock-in service for the cycles that match today's date.
 * It then loads the referenced leave detail rows that are not yet marked cancelled and tests each
 * row's start date against every cycle. The first failed check sets a message on the request
 * manager and returns "0"; "1" is returned once every check passes.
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

public class EliminationsAskForLeaveAction implements Action {

    private static final Logger log = LoggerFactory.getLogger(EliminationsAskForLeaveAction.class);

    private MakeUpClockInService makeUpClockInService = ServiceUtil.getService(MakeUpClockInServiceImpl.class);

    @Override
    public String execute(RequestInfo requestInfo) {

        // 流程ID
        String requestid = requestInfo.getRequestid();
        // 主表信息
        HashMap<String, String> mainTableData = CommonUtil.getMainTableInfo(requestInfo);
        // 销假明细
        List<Map<String, String>> detailTableData = CommonUtil.getDetailTableInfo(requestInfo, 0);

        // 销假人
        String xjr = mainTableData.get("xjr");
        // 获取销假人 当前时间最近的考勤周期
        Map<String, Object> params = Maps.newHashMap();
        params.put("userId", xjr);
        params.put("submitDate", DateUtil.getCurrentDate());
        // The result holds a boolean under "status" and, under "data", a list of cycles, each a
        // map with startDate and endDate.
        Map<String, Object> dataMap = makeUpClockInService.getKqCycleTimeIntervalCmd(params);
        List<Map<String, Object>> dateList = (List<Map<String, Object>>) dataMap.get("data");
        boolean status = (boolean) dataMap.get("status");
        // Status is tested before the list's size is read.
        if (!status) {
            log.error("该人员没有考勤周期");
            // Each failure path sets the same message id built around the request id, then its own
            // text.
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

        // 取出销假来源为请假的
        detailTableData = detailTableData.stream().filter(e -> "1".equals(e.get("cx"))).collect(Collectors.toList());
        // Each cxlyid is matched against the id column of the leave detail table queried below.
        List<String> detailIds = detailTableData.stream().map(e -> e.get("cxlyid")).collect(Collectors.toList());
        // This builds one "?" per id, so three ids give "?,?,?" and the values are bound as
        // parameters.
        String placeholders = detailIds.stream().map(id -> "?").collect(Collectors.joining(","));
        // Rows already flagged as cancelled in cxqj are excluded, so they never block submission;
        // with no ids there is nothing to look up.
        String sql = "select id,ksrq from uf_jcl_kq_qjjl_dt1 where (cxqj is null or  cxqj <> '1') and id in (" + placeholders + ")";
        List<Map<String, Object>> detailList = detailIds.isEmpty() ? new ArrayList<>() : DbTools.getSqlToList(sql, detailIds.toArray(new String[0]));

        //销假明细中属于请假的销假日期是否在当前考勤周期内
        for (Map<String, Object> detailTable : detailList) {
            // The date comes from the stored leave row rather than the form, and a null becomes an
            // empty string.
            String ksrq = Util.null2String(detailTable.get("ksrq"));
            boolean mark = true;
            for (Map<String, Object> date : dateList) {
                String startDate = Util.null2String(date.get("startDate"));
                String endDate = Util.null2String(date.get("endDate"));
                // Both bounds are inclusive, so a date equal to startDate or endDate lies inside,
                // and one matching cycle is enough to clear mark.
                if (DateUtil.getTime(startDate).compareTo(DateUtil.getTime(ksrq)) <= 0 && DateUtil.getTime(endDate).compareTo(DateUtil.getTime(ksrq)) >= 0) {
                    mark = false;
                }
            }
            // The first out-of-cycle row ends the check, so the message names only that date.
            if (mark) {
                log.error("销假日期:{}，已关账无法销假", ksrq);
                requestInfo.getRequestManager().setMessageid("11111" + requestid + "22222");
                requestInfo.getRequestManager().setMessagecontent("销假日期:" + ksrq + "不在当前月份对应考勤周期内无法再销假！");
                return "0";
            }
        }
        return "1";
    }
}
