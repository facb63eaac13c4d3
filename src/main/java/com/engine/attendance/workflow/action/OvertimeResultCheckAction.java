/*
 * Blocks an overtime result request unless its single date, main field ksrq, lies inside one of
 * the attendance cycles the make-up clock-in service returns for employee jbry. The cycles are
 * looked up by today's date. A false status, an empty cycle list or a date outside every cycle
 * sets a message on the request manager and returns "0". Otherwise the method returns "1".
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

/**
 * 加班结果
 */
public class OvertimeResultCheckAction implements Action {

    private static final Logger log = LoggerFactory.getLogger(OvertimeResultCheckAction.class);

    private MakeUpClockInService makeUpClockInService = ServiceUtil.getService(MakeUpClockInServiceImpl.class);

    @Override
    public String execute(RequestInfo requestInfo) {
        final String requestid = requestInfo.getRequestid();

        // 获取主表数据
        HashMap<String, String> mainTableData = CommonUtil.getMainTableInfo(requestInfo);

        String jbry = mainTableData.get("jbry");

        Map<String, Object> params = Maps.newHashMap();
        params.put("userId", jbry);
        params.put("submitDate", DateUtil.getCurrentDate());
        // The cycles are fetched for the current date, so a result date is judged against the
        // cycles that exist on the day of submission.
        Map<String, Object> dataMap = makeUpClockInService.getKqCycleTimeIntervalCmd(params);
        List<Map<String, Object>> dateList = (List<Map<String, Object>>) dataMap.get("data");
        boolean status = (boolean) dataMap.get("status");
        if (!status){
            log.error("该人员没有考勤周期");
            requestInfo.getRequestManager().setMessageid("11111" + requestid + "22222");
            requestInfo.getRequestManager().setMessagecontent("该人员没有考勤周期！");
            return "0";
        }else if(dateList.size()==0){
            log.error("申请人员当前时间没有考勤周期，请联系管理员！");
            requestInfo.getRequestManager().setMessageid("11111" + requestid + "22222");
            requestInfo.getRequestManager().setMessagecontent("申请人员当前时间没有考勤周期，请联系管理员！");
            return "0";
        }

        // The date comes from the main table, not from a detail table, so exactly one date is
        // checked.
        String ksrq = mainTableData.get("ksrq");
        // mark stays true only if no cycle has startDate <= ksrq <= endDate. Both ends are
        // inclusive, so a date equal to either bound passes.
        boolean mark = true;
        for(Map<String, Object> date : dateList){
            String startDate = Util.null2String(date.get("startDate"));
            String endDate = Util.null2String(date.get("endDate"));
            if(DateUtil.getTime(startDate).compareTo(DateUtil.getTime(ksrq)) <=0
                    && DateUtil.getTime( endDate ).compareTo(DateUtil.getTime(ksrq)) >= 0  ){
                mark = false;
            }
        }
        // Rejects with a message naming the offending date.
        if(mark){
            log.error("加班结果日期:{}，已关账无法补打卡", ksrq);
            requestInfo.getRequestManager().setMessageid("11111" + requestid + "22222");
            requestInfo.getRequestManager().setMessagecontent("加班结果日期:" + ksrq + "不在当前月份对应考勤周期内无法再提交！");
            return "0";
        }
        // "1" lets the request continue once the date sits in some cycle.
        return "1";
    }
}
