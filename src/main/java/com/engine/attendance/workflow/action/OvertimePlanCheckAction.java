/*
 * Blocks an overtime plan request unless every plan date (ksrq) in the first detail table falls
 * inside one of the attendance cycles found for the employee in main field jbry. The cycles come
 * from the make-up clock-in service, looked up by today's date. A false status, an empty cycle
 * list or a date outside every cycle sets a message on the request manager and returns "0".
 * Otherwise the method returns "1".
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
 * 加班计划
 */
public class OvertimePlanCheckAction implements Action {

    private static final Logger log = LoggerFactory.getLogger(OvertimePlanCheckAction.class);

    /**
     * The service is fetched once per action instance, and execute only uses its cycle lookup.
     */
    private MakeUpClockInService makeUpClockInService = ServiceUtil.getService(MakeUpClockInServiceImpl.class);

    @Override
    public String execute(RequestInfo requestInfo) {
        final String requestid = requestInfo.getRequestid();

        // 获取主表数据明细表数据
        HashMap<String, String> mainTableData = CommonUtil.getMainTableInfo(requestInfo);

        List<Map<String, String>> detailTableData = CommonUtil.getDetailTableInfo(requestInfo, 0);

        String jbry = mainTableData.get("jbry");

        Map<String, Object> params = Maps.newHashMap();
        params.put("userId", jbry);
        params.put("submitDate", DateUtil.getCurrentDate());
        // The lookup is keyed on the submission day, not on the plan dates. "data" holds maps with
        // startDate and endDate, and a false "status" is handled as the employee having no cycle.
        Map<String, Object> dataMap = makeUpClockInService.getKqCycleTimeIntervalCmd(params);
        List<Map<String, Object>> dateList = (List<Map<String, Object>>) dataMap.get("data");
        boolean status = (boolean) dataMap.get("status");
        if (!status){
            log.error("该人员没有考勤周期");
            // Each rejection path sets a message id built from the request id and its own message
            // text before returning "0".
            requestInfo.getRequestManager().setMessageid("11111" + requestid + "22222");
            requestInfo.getRequestManager().setMessagecontent("该人员没有考勤周期！");
            return "0";
        }else if(dateList.size()==0){
            log.error("申请人员当前时间没有考勤周期，请联系管理员！");
            requestInfo.getRequestManager().setMessageid("11111" + requestid + "22222");
            requestInfo.getRequestManager().setMessagecontent("申请人员当前时间没有考勤周期，请联系管理员！");
            return "0";
        }

        for(Map<String, String> detailTable : detailTableData){
            String ksrq = detailTable.get("ksrq");
            // mark starts true and is cleared when any cycle contains the date. Both bounds are
            // inclusive, so a cycle from the 1st to the 31st of a month accepts the 31st but
            // rejects the 1st of the next month.
            boolean mark = true;
            for(Map<String, Object> date : dateList){
                String startDate = Util.null2String(date.get("startDate"));
                String endDate = Util.null2String(date.get("endDate"));
                if(DateUtil.getTime(startDate).compareTo(DateUtil.getTime(ksrq)) <=0
                        && DateUtil.getTime( endDate ).compareTo(DateUtil.getTime(ksrq)) >= 0  ){
                    mark = false;
                }
            }
            // The first date outside all cycles ends the check, so later rows are never examined.
            if(mark){
                log.error("加班计划日期:{}，已关账无法提交", ksrq);
                requestInfo.getRequestManager().setMessageid("11111" + requestid + "22222");
                requestInfo.getRequestManager().setMessagecontent("加班计划日期:" + ksrq + "不在当前月份对应考勤周期内无法再提交！");
                return "0";
            }
        }
        // This is also reached when the detail table has no rows, because the loop then runs zero
        // times.
        return "1";
    }
}
