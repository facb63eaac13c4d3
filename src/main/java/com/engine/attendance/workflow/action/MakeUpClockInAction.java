/*
 * Checks a make-up clock-in request in two ways: every make-up date must lie in one of the
 * person's current attendance cycles, and within each cycle the count per clock-in type must not
 * exceed its project limit. Cycles come from the clock-in service. Form rows are grouped by cycle,
 * then by bdklx. Each group's count is added to the rows of its merged type and to existing
 * make-up records in that cycle, then compared with xzsydcs. Failures set a message and return
 * "0".
 */
package com.engine.attendance.workflow.action;

import com.engine.attendance.workflow.service.MakeUpClockInService;
import com.engine.attendance.workflow.service.impl.MakeUpClockInServiceImpl;
import com.engine.common.util.CommonUtil;
import com.engine.common.util.DateUtil;
import com.engine.common.util.DbTools;
import com.engine.common.util.ServiceUtil;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weaver.general.Util;
import weaver.interfaces.workflow.action.Action;
import weaver.soa.workflow.request.RequestInfo;

/**
 * 补打卡, 打卡次数是否达到上限
 */
public class MakeUpClockInAction implements Action {

    private static final Logger log = LoggerFactory.getLogger(MakeUpClockInAction.class);

    private MakeUpClockInService makeUpClockInService = ServiceUtil.getService(MakeUpClockInServiceImpl.class);

    @Override
    public String execute(RequestInfo requestInfo) {

        // 流程ID
        String requestid = requestInfo.getRequestid();
        // 主表信息
        HashMap<String, String> mainTableData = CommonUtil.getMainTableInfo(requestInfo);
        // 明细
        List<Map<String, String>> detailTableData = CommonUtil.getDetailTableInfo(requestInfo, 0);

        // 被打卡人员
        String userId = mainTableData.get("bdkry");

        // 获取被打卡人员 当前时间最近的考勤周期
        Map<String, Object> params = Maps.newHashMap();
        params.put("userId", userId);
        params.put("submitDate", DateUtil.getCurrentDate());
        // The person is the bdkry field of the main table. The reply holds a boolean "status" and
        // a "data" list of cycles with startDate and endDate.
        Map<String, Object> dataMap = makeUpClockInService.getKqCycleTimeIntervalCmd(params);
        List<Map<String, Object>> dateList = (List<Map<String, Object>>) dataMap.get("data");
        boolean status = (boolean) dataMap.get("status");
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

        // Only the checks from here on are wrapped, and any exception below is logged and turned
        // into a generic failure message.
        try {

            //提交时校验明细中的补打卡日期是否在当前考勤周期内
            for (Map<String, String> detailTable : detailTableData) {
                String bdkrq = detailTable.get("bdkrq");
                boolean mark = true;
                for (Map<String, Object> date : dateList) {
                    String startDate = Util.null2String(date.get("startDate"));
                    String endDate = Util.null2String(date.get("endDate"));
                    // Both bounds are inclusive, and one covering cycle is enough for the row to
                    // pass.
                    if (DateUtil.getTime(startDate).compareTo(DateUtil.getTime(bdkrq)) <= 0 && DateUtil.getTime(endDate).compareTo(DateUtil.getTime(bdkrq)) >= 0) {
                        mark = false;
                    }
                }
                if (mark) {
                    log.error("补打卡日期:{}，已关账无法补打卡", bdkrq);
                    requestInfo.getRequestManager().setMessageid("11111" + requestid + "22222");
                    requestInfo.getRequestManager().setMessagecontent("补打卡日期:" + bdkrq + "不在当前月份对应考勤周期内无法再补打卡！");
                    return "0";
                }
            }

            // 按考勤周期对明细分组
            Map<String, List<Map<String, String>>> dataGroupByCycle = Maps.newHashMap();
            // The first loop has made sure each row sits in some cycle, so each row lands in at
            // least one group here; a row covered by two cycles is counted in both.
            for (int i = 0; i < dateList.size(); i++) {
                String startDate = Util.null2String(dateList.get(i).get("startDate"));
                String endDate = Util.null2String(dateList.get(i).get("endDate"));
                List<Map<String, String>> datas = Lists.newArrayList();
                for (Map<String, String> detailTable : detailTableData) {
                    String bdkrq = detailTable.get("bdkrq");
                    if (DateUtil.getTime(startDate).compareTo(DateUtil.getTime(bdkrq)) <= 0 && DateUtil.getTime(endDate).compareTo(DateUtil.getTime(bdkrq)) >= 0) {
                        datas.add(detailTable);
                    }
                }
                if (datas.size() > 0) {
                    // The key packs both bounds as "startDate,endDate" and is split apart again
                    // below. Cycles with no rows get no entry.
                    dataGroupByCycle.put(startDate + "," + endDate, datas);
                }
            }

            // 如果考勤项目(补打卡类型),打卡次数已达到上限，则失败
            log.info("dataGroupByCycle : [{}]", dataGroupByCycle);
            for (Map.Entry<String, List<Map<String, String>>> detailentry : dataGroupByCycle.entrySet()) {

                List<Map<String, String>> details = detailentry.getValue();
                String startDate = detailentry.getKey().split(",")[0];
                String endDate = detailentry.getKey().split(",")[1];

                // This groups one cycle's rows by clock-in type id, and the keys are the ids of
                // the project rows to load.
                Map<String, List<Map<String, String>>> dataGroupByBdlx = details.stream().collect(Collectors.groupingBy(e1 -> e1.get("bdklx")));
                String placeholders = dataGroupByBdlx.keySet().stream().map(bdklx -> "?").collect(Collectors.joining(","));

                // 取出对应的项目
                String sql = "select id,kqzqnxzsycs,ygbcycb,xzsydcs,hbjrdkqxm from uf_jcl_kq_kqxm where id in (" + placeholders + ")";
                // This loads only the projects whose ids appear as types in this cycle, with one
                // placeholder per distinct type.
                List<Map<String, Object>> items = DbTools.getSqlToList(sql, dataGroupByBdlx.keySet().toArray(new String[0]));
                Map<String, List<Map<String, Object>>> itemsGroupById = items.stream().collect(Collectors.groupingBy(e1 -> Util.null2String(e1.get("id"))));
                for (Map.Entry<String, List<Map<String, String>>> entry : dataGroupByBdlx.entrySet()) {

                    String bdklx = entry.getKey();
                    List<Map<String, String>> detailDatas = entry.getValue();

                    List<Map<String, Object>> item = itemsGroupById.get(bdklx);
                    // xzsydcs is the per-cycle limit. A value that does not parse as an integer
                    // throws and ends in the catch.
                    Integer maxclockTimes = Integer.valueOf(item.get(0).get("xzsydcs").toString());

                    int clockTimes = detailDatas.size();
                    // hbjrdkqxm names a merged type. If rows of that type exist in the same cycle,
                    // they count against this type's limit too.
                    String hbjrdkqxm = Util.null2String(item.get(0).get("hbjrdkqxm"));

                    // 如果该项目打卡次数的合并打卡项目id有值,则取当前考勤周期内合并打卡项目的记录
                    List<Map<String, String>> list = dataGroupByBdlx.get(hbjrdkqxm);
                    if (list != null && list.size() > 0) {

                        clockTimes += list.size();
                    }

                    // This fetches existing records for the same person and type across all dates.
                    // The filter below keeps those whose dkrq falls inside this cycle, bounds
                    // included.
                    sql = "select bdkry,dkrq from uf_jcl_kq_bdkjl where bdkry=? and bdklx=?";
                    List<Map<String, Object>> existsList = DbTools.getSqlToList(sql, userId, bdklx);
                    log.info("existsList : [{}]", existsList);
                    existsList = existsList.stream().filter(e1 -> DateUtil.getTime(startDate).compareTo(DateUtil.getTime(e1.get("dkrq").toString())) <= 0 && DateUtil.getTime(endDate).compareTo(DateUtil.getTime(e1.get("dkrq").toString())) >= 0).collect(Collectors.toList());
                    clockTimes += existsList.size();

                    log.info("clockTimes : [{}],maxclockTimes : [{}]", clockTimes, maxclockTimes);
                    // For example, a limit of 3 with two form rows of this type, one of its merged
                    // type and one stored record in the cycle gives 4, which fails; a total of
                    // exactly 3 passes.
                    if (clockTimes > maxclockTimes) {
                        log.error("考勤项目已达到补打卡上限");
                        requestInfo.getRequestManager().setMessageid("11111" + requestid + "22222");
                        requestInfo.getRequestManager().setMessagecontent("考勤项目已达到补打卡上限！");
                        return "0";
                    }
                }

            }

        } catch (Exception e) {
            log.error("exception : [{}]", e);
            requestInfo.getRequestManager().setMessageid("11111" + requestid + "22222");
            requestInfo.getRequestManager().setMessagecontent("补打卡校验出现异常，请联系管理员！");
            return "0";
        }
        // Reached when every cycle and type group stays within its limit.
        return "1";
    }
}
