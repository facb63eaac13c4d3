/*
 * Decides which leave type a leave request is charged to and returns that type's jqlx, hsdw, hsl,
 * mc and a jcbyxsyqjb flag. getUesdHolidayItem sorts the request's detail rows by start time and
 * loads the requested type from uf_jcl_kq_kqxm. When both qzsyyxjb and jcbyxsyqjb are checked on
 * that type, it checks each detail row against uf_jcl_kq_jqye balances of the type named by
 * yxsydjb. If every row falls on the priority type, or every row on the original, that type is
 * returned; a mix raises AttendanceRunTimeException. getAskForLeaveRecordList hands its params and
 * the service's user to GetAskForLeaveRecordListCmd.
 */
package com.engine.attendance.workflow.service.impl;

import com.engine.attendance.enums.CheckBoxEnum;
import com.engine.attendance.workflow.cmd.GetAskForLeaveRecordListCmd;
import com.engine.attendance.workflow.service.AskForLeaveService;
import com.engine.common.exception.AttendanceRunTimeException;
import com.engine.common.util.DateUtil;
import com.engine.common.util.DbTools;
import com.engine.core.impl.Service;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.time.ZoneOffset;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AskForLeaveServiceImpl extends Service implements AskForLeaveService {

    private static final Logger log = LoggerFactory.getLogger(AskForLeaveServiceImpl.class);

    @Override
    public Map<String, Object> getUesdHolidayItem(Map<String, Object> params) {
        Map<String, Object> resultMap = Maps.newHashMap();
        Map<String, String> mainTableData = (Map<String, String>) params.get("mainTableData");
        List<Map<String, String>> detailTableData = (List<Map<String, String>>) params.get("detailTableData");
        // Sorting by epoch millis at a fixed +8 offset orders the rows by ksrq; the offset is the
        // same for every row, so it cannot change the order. An empty detail list makes get(0)
        // below throw.
        detailTableData = detailTableData.stream().sorted(Comparator.comparing(e -> DateUtil.getTime(e.get("ksrq")).toInstant(ZoneOffset.of("+8")).toEpochMilli())).collect(Collectors.toList());
        String firstStartDate = detailTableData.get(0).get("ksrq");
        String qjry = mainTableData.get("qjry");
        String jqlx = mainTableData.get("jqlx");
        String sql = "select id,mc,hsdw,hsl,jcbyxsyqjb,yxsydjb,qzsyyxjb from uf_jcl_kq_kqxm where id=?";
        // The same sql string is reused below to load the priority type, so both maps carry the
        // same columns.
        Map<String, Object> holidayItem = DbTools.getSqlToMap(sql, jqlx);
        // 检查当前假期类型是否设置了优先使用的其他假期
        if (CheckBoxEnum.CHECKED.getKey().equals(holidayItem.get("qzsyyxjb")) && CheckBoxEnum.CHECKED.getKey().equals(holidayItem.get("jcbyxsyqjb"))){
            Map<String, Object> holidayPriorityItem = DbTools.getSqlToMap(sql, holidayItem.get("yxsydjb"));
            // 存在优先使用假期
            sql = "select id,jqid,sxrq,ktsc,yxsc,wxsc,yqsxrq,ztsc from uf_jcl_kq_jqye where ygid=? and jqid=? and sxrq<=? and yqsxrq>=? order by sxrq";
            List<Map<String, Object>> holidayBalanceList = DbTools.getSqlToList(sql, qjry, holidayPriorityItem.get("id"), firstStartDate, firstStartDate);
            Map<String, Object> useItemMap = Maps.newHashMap();// 存放需要使用的假期
            for (Map<String, String> detail : detailTableData) {
                String ksrq = detail.get("ksrq");
                // 检查未过期优先使用的假期余额是否已用完
                List<Map<String, Object>> list = holidayBalanceList.stream().filter(e -> DateUtil.getTime(e.get("yqsxrq").toString()).compareTo(DateUtil.getTime(ksrq)) >= 0)
                        .collect(Collectors.toList());
                log.info("ksrq : [{}], list : [{}]", ksrq, list);
                double totalUnearnedLeave = list.stream().mapToDouble(e -> Double.valueOf(e.get("wxsc").toString())).sum();
                // The test is only whether any wxsc remains; the detail's own length is not
                // subtracted. Example: two balances still valid with wxsc 1.5 and 0.5 sum to 2.0,
                // so the row goes to the priority type. A later row past both yqsxrq values sums
                // to 0 and goes to the original type.
                if (totalUnearnedLeave == 0) {
                    // 未过期优先使用的假期余额已用完，需要使用原假期类型
                    List<Map<String, String>> details = (List<Map<String, String>>) useItemMap.get(holidayItem.get("id"));
                    if (details == null){
                        details = Lists.newArrayList();
                    }
                    details.add(detail);
                    useItemMap.put(holidayItem.get("id").toString(), details);
                } else {
                    // 还有未过期优先使用的假期余额，使用优先假期
                    List<Map<String, String>> details = (List<Map<String, String>>) useItemMap.get(holidayPriorityItem.get("id"));
                    if (details == null){
                        details = Lists.newArrayList();
                    }
                    details.add(detail);
                    useItemMap.put(holidayPriorityItem.get("id").toString(), details);
                }
            }
            // In the example above both types hold rows, so the map has two keys and the whole
            // request is rejected.
            if (useItemMap.size() > 1){
                // 需要同时使用两种假期，优先使用的假期余额不足
                throw new AttendanceRunTimeException("优先使用的" + holidayPriorityItem.get("mc") + "余额不足");
            } else {
                if (useItemMap.get(holidayPriorityItem.get("id")) != null) {
                    // 假期全部由优先使用的假期覆盖
                    resultMap.put("jqlx", holidayPriorityItem.get("id"));
                    resultMap.put("hsdw", holidayPriorityItem.get("hsdw"));
                    resultMap.put("hsl", holidayPriorityItem.get("hsl"));
                    resultMap.put("mc", holidayPriorityItem.get("mc"));
                    // The flag is returned checked only when the priority type covers every detail
                    // row.
                    resultMap.put("jcbyxsyqjb", CheckBoxEnum.CHECKED.getKey());
                } else if(useItemMap.get(holidayItem.get("id")) != null){
                    // 假期全部由原名假期覆盖
                    resultMap.put("jqlx", jqlx);
                    resultMap.put("hsdw", holidayItem.get("hsdw"));
                    resultMap.put("hsl", holidayItem.get("hsl"));
                    resultMap.put("mc", holidayItem.get("mc"));
                    resultMap.put("jcbyxsyqjb", CheckBoxEnum.UNCHECKED.getKey());
                }
            }
        }else {
            // Without both checkboxes set, the requested type is returned as is, with the flag
            // unchecked.
            resultMap.put("jqlx", jqlx);
            resultMap.put("hsdw", holidayItem.get("hsdw"));
            resultMap.put("hsl", holidayItem.get("hsl"));
            resultMap.put("mc", holidayItem.get("mc"));
            resultMap.put("jcbyxsyqjb", CheckBoxEnum.UNCHECKED.getKey());
        }
        return resultMap;
    }

    @Override
    public Map<String, Object> getAskForLeaveRecordList(Map<String, Object> params) {
        return commandExecutor.execute(new GetAskForLeaveRecordListCmd(params, user));
    }
}
