/*
 * Blocks a business-trip request when any trip detail row starts outside the traveller's current
 * attendance cycles. It fetches the cycles for today's date for the ccr person from the clock-in
 * service, then checks each form row's ksrq against them. The first failure sets a message on the
 * request manager and returns "0"; otherwise "1" is returned.
 */
package com.engine.attendance.workflow.action;

import com.engine.attendance.workflow.service.MakeUpClockInService;
import com.engine.attendance.workflow.service.impl.MakeUpClockInServiceImpl;
import com.engine.common.util.CommonUtil;
import com.engine.common.util.DateUtil;
import com.engine.common.util.ServiceUtil;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weaver.general.Util;
import weaver.interfaces.workflow.action.Action;
import weaver.soa.workflow.request.RequestInfo;

public class EvctionCheckAction implements Action {

    private static final Logger log = LoggerFactory.getLogger(EvctionCheckAction.class);

    private MakeUpClockInService makeUpClockInService = ServiceUtil.getService(MakeUpClockInServiceImpl.class);

    @Override
    public String execute(RequestInfo requestInfo) {

        // 流程ID
        String requestid = requestInfo.getRequestid();
        // 主表信息
        HashMap<String, String> mainTableData = CommonUtil.getMainTableInfo(requestInfo);
        // 出差明细
        List<Map<String, String>> detailTableData = CommonUtil.getDetailTableInfo(requestInfo, 0);

        // 出差人
        String ccr = mainTableData.get("ccr");
        // 获取出差人 当前时间最近的考勤周期
        Map<String, Object> params = Maps.newHashMap();
        params.put("userId", ccr);
        params.put("submitDate", DateUtil.getCurrentDate());
        // The reply carries "status" and a "data" list of cycles, each holding startDate and
        // endDate.
        Map<String, Object> dataMap = makeUpClockInService.getKqCycleTimeIntervalCmd(params);
        List<Map<String, Object>> dateList = (List<Map<String, Object>>) dataMap.get("data");
        boolean status = (boolean) dataMap.get("status");
        // Status is checked first, and the list size is read only afterwards.
        if (!status) {
            log.error("该人员没有考勤周期");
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

        //出差明细中的出差日期是否在当前考勤周期内
        for (Map<String, String> detailTable : detailTableData) {
            // Unlike the cancellation checks, this date is taken straight from the form row, with
            // no database lookup.
            String ksrq = detailTable.get("ksrq");
            boolean mark = true;
            for (Map<String, Object> date : dateList) {
                String startDate = Util.null2String(date.get("startDate"));
                String endDate = Util.null2String(date.get("endDate"));
                // The range is inclusive: a ksrq equal to a cycle's startDate or endDate passes,
                // and any single covering cycle clears mark.
                if (DateUtil.getTime(startDate).compareTo(DateUtil.getTime(ksrq)) <= 0 && DateUtil.getTime(endDate).compareTo(DateUtil.getTime(ksrq)) >= 0) {
                    mark = false;
                }
            }
            // The check stops on the first uncovered row and reports only its date.
            if (mark) {
                log.error("出差日期:{}，已关账无法提交出差", ksrq);
                requestInfo.getRequestManager().setMessageid("11111" + requestid + "22222");
                requestInfo.getRequestManager().setMessagecontent("出差日期:" + ksrq + "不在当前月份对应考勤周期内无法再提交出差！");
                return "0";
            }
        }
        // An empty detail table also lands here.
        return "1";
    }
}
