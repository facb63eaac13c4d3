/*
 * On leave submission, checks each leave date against the employee's attendance cycles, splits
 * each day's leave across balance rows in uf_jcl_kq_jqye, and writes that split into the second
 * detail table. It then moves the total drawn from each balance from wxsc to ztsc. The flow runs
 * in order: cycle lookup, balance query for the first start date, leave item lookup for its
 * accounting unit, per-day allocation, delete and reinsert of detail table 2, and finally the
 * balance updates. The jqye/sysc rows written here are the ones the archiving action totals. Any
 * failure returns "0".
 */
package com.engine.attendance.workflow.action.askforleave;

import com.engine.attendance.enums.AccountingUnitEnum;
import com.engine.attendance.workflow.enums.AskAndEvctionWayEnum;
import com.engine.attendance.workflow.service.MakeUpClockInService;
import com.engine.attendance.workflow.service.impl.MakeUpClockInServiceImpl;
import com.engine.common.util.CommonUtil;
import com.engine.common.util.DateUtil;
import com.engine.common.util.DbTools;
import com.engine.common.util.ServiceUtil;
import com.engine.common.util.Utils;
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
 * 请假流程提交
 */
public class AskForLeaveWorkFlowSubmitAction implements Action {

    private static final Logger log = LoggerFactory.getLogger(AskForLeaveWorkFlowSubmitAction.class);

    private MakeUpClockInService makeUpClockInService = ServiceUtil.getService(MakeUpClockInServiceImpl.class);

    @Override
    public String execute(RequestInfo requestInfo) {

        final String requestid = requestInfo.getRequestid();
        try{
            // 获取主表数据明细表数据
            HashMap<String, String> mainTableData = CommonUtil.getMainTableInfo(requestInfo);
            log.info("mainTableData : [{}]", mainTableData);
            List<Map<String, String>> detailTableData = CommonUtil.getDetailTableInfo(requestInfo, 0);
            log.info("detailTableData : [{}]", detailTableData);
            // Index 1 is the second detail table. Its database name is needed because its rows are
            // deleted and inserted with direct SQL.
            String detail2TableName = requestInfo.getDetailTableInfo().getDetailTable()[1].getTableDBName();
            log.info("detail2TableName : [{}]", detail2TableName);


            String qjry = mainTableData.get("qjry");
            String jqlx = mainTableData.get("sjqjlx");
            // The first row's start date drives the balance query, so detail table 0 must not be
            // empty.
            String firstStartDate = detailTableData.get(0).get("ksrq");

            // Holds one row for each pair of leave day and balance that contributes time to that
            // day.
            List<Map<String,Object>> detailTable2 = Lists.newArrayList();

            Map<String, Object> params = Maps.newHashMap();
            params.put("userId", qjry);
            params.put("submitDate", DateUtil.getCurrentDate());
            // Same cycle check as the overtime actions, keyed on today's date.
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

            // Every leave date must lie inside some cycle, with inclusive bounds. The first date
            // that fails rejects the request.
            for(Map<String, String> detailTable : detailTableData){
                String ksrq = detailTable.get("ksrq");
                boolean mark = true;
                for(Map<String, Object> date : dateList){
                    String startDate = Util.null2String(date.get("startDate"));
                    String endDate = Util.null2String(date.get("endDate"));
                    if(DateUtil.getTime(startDate).compareTo(DateUtil.getTime(ksrq)) <=0
                            && DateUtil.getTime( endDate ).compareTo(DateUtil.getTime(ksrq)) >= 0  ){
                        mark = false;
                    }
                }
                if(mark){
                    log.error("请假日期:{}，已关账无法提交", ksrq);
                    requestInfo.getRequestManager().setMessageid("11111" + requestid + "22222");
                    requestInfo.getRequestManager().setMessagecontent("请假日期:" + ksrq + "不在当前月份对应考勤周期内无法再提交请假！");
                    return "0";
                }
            }

            // Ordered by sxrq, so balances that took effect earlier are drawn from first.
            String sql = "select id,jqid,sxrq,ktsc,yxsc,wxsc,yqsxrq,ztsc from uf_jcl_kq_jqye where ygid=? and jqid=? and sxrq<=? and yqsxrq>=? order by sxrq";
            List<Map<String, Object>> holidayBalanceList = DbTools.getSqlToList(sql,qjry,jqlx,firstStartDate,firstStartDate);
            // Copies, so that the balance update below starts from the stored wxsc, not the one the split lowers.
            Map<String, Object> holidayBalanceMap = holidayBalanceList.stream().collect(Collectors.toMap(e -> e.get("id").toString(), e -> new HashMap<>(e)));

            sql = "select id,mc,hsdw,hsl,jcbyxsyqjb,yxsydjb,qzsyyxjb  from uf_jcl_kq_kqxm  where id=?";
            // hsdw decides whether the day-based modes are converted to hours.
            Map<String, Object> holidayItem = DbTools.getSqlToMap(sql,jqlx);
            String hsdw = Util.null2String(holidayItem.get("hsdw"));

            String cxjqj = mainTableData.get("cxjqj");

            for(Map<String, String> detailData : detailTableData){

                String ksrq = detailData.get("ksrq");

                // Stays 0 if cxjqj matches none of the four modes. That day then produces no
                // detail row and raises no shortage.
                double leaveDuration = 0D;
                if(cxjqj.equals( AskAndEvctionWayEnum.ALLDAY.getKey() )){
                    // 全天
                    leaveDuration = 1D;
                }else if(cxjqj.equals(AskAndEvctionWayEnum.HALFDAY.getKey())){
                    // 半天
                    leaveDuration = 0.5D;
                }else if(cxjqj.equals(AskAndEvctionWayEnum.TIME_INTERVAL.getKey()) || cxjqj.equals(AskAndEvctionWayEnum.HOUR.getKey())){
                    //时间段、小时
                    leaveDuration = Double.valueOf(Util.null2String(detailData.get("qjsc")));
                }
                // Example: a half day against an hour-based item gives 0.5 * 8 = 4. Time-interval
                // and hour modes already come in hours from qjsc and are not scaled.
                if(hsdw.equals(AccountingUnitEnum.HOUR.getKey()) && (cxjqj.equals(AskAndEvctionWayEnum.ALLDAY.getKey()) || cxjqj.equals(AskAndEvctionWayEnum.HALFDAY.getKey()))){
                    // 按小时算，天*8
                    leaveDuration = leaveDuration * 8;
                }

                log.info("leaveDuration : [{}]",leaveDuration);

                // Only balances whose yqsxrq is on or after this day can cover it. These are the
                // list's own maps, so the wxsc lowered below carries over when later days are
                // allocated.
                List<Map<String,Object>> holidayBalancefilterList = holidayBalanceList.stream().filter(e->DateUtil.getTime(e.get("yqsxrq").toString()).compareTo(DateUtil.getTime(ksrq)) >= 0).collect(Collectors.toList());
                for(Map<String,Object> holidayBalance : holidayBalancefilterList){
                    double wxsc = holidayBalance.get("wxsc") == null ? 0 : Double.valueOf( holidayBalance.get("wxsc").toString());
                    // Once the day is fully covered, the remaining balances add no rows.
                    if (leaveDuration > 0){
                        Map<String,Object> detail2Map = Maps.newHashMap();
                        // glmxid takes the leave detail row's id, and mainid takes the main record
                        // id.
                        detail2Map.put("glmxid",detailData.get("id"));
                        detail2Map.put("jqye",holidayBalance.get("id"));
                        detail2Map.put("mainid",mainTableData.get("id"));
                        detail2Map.put("glrq",detailData.get("ksrq"));
                        // Greedy split. Example: 8 needed against wxsc 5 then 10 gives a row with
                        // sysc 5, leaves 3, then a row with sysc 3, and the second balance keeps
                        // 7.
                        if(leaveDuration > wxsc){
                            detail2Map.put("sysc",wxsc);
                            leaveDuration = Utils.subtract(leaveDuration,wxsc);
                            wxsc = 0D;
                        }else {
                            detail2Map.put("sysc",leaveDuration);
                            wxsc = Utils.subtract(wxsc,leaveDuration);
                            leaveDuration = 0D;
                        }
                        detailTable2.add(detail2Map);
                        // 更新剩余未休时长
                        holidayBalance.put("wxsc",wxsc);
                    }
                }
                // A remainder means the usable balances together fall short. The message names the
                // day and the leave item's mc.
                if(leaveDuration > 0){
                    String message = ksrq + "对应的" + holidayItem.get("mc") +"假期余额不足！";
                    log.error( message );
                    requestInfo.getRequestManager().setMessageid("11111" + requestid + "22222");
                    requestInfo.getRequestManager().setMessagecontent(message);
                    return "0";
                }
            }
            log.info("detailTable2 : [{}]",detailTable2);

            // Existing rows for this request are deleted first, so a resubmission replaces the
            // earlier split instead of adding to it.
            String deleteSql = "delete from " + detail2TableName + " where mainid=?";
            DbTools.update(deleteSql,mainTableData.get("id"));
            if(!CommonUtil.insertBatch( detailTable2 ,detail2TableName)){
                String message = "更新流程明细表2失败";
                log.error( message );
                requestInfo.getRequestManager().setMessageid("11111" + requestid + "22222");
                requestInfo.getRequestManager().setMessagecontent(message);
                return "0";
            }

            // Totals sysc per balance id across all days, since one balance can feed several days.
            Map<String, Object> balanceMap = Maps.newHashMap();
            // 存放余额
            for(Map<String, Object> data : detailTable2){
                String jqye = Util.null2String(data.get("jqye"));
                double sysc = Double.valueOf(data.get("sysc").toString());
                double havedSysc = balanceMap.get( jqye) == null ? 0 : Double.valueOf( balanceMap.get( jqye).toString());
                sysc = Utils.add(sysc,havedSysc);
                balanceMap.put(jqye,sysc);
            }

            for(Map.Entry<String,Object> entry : balanceMap.entrySet()){
                String id = entry.getKey();
                double ztsc = Double.valueOf(entry.getValue().toString());
                // Worked example: stored wxsc 10 and ztsc 0 with a total of 3 become wxsc 7 and
                // ztsc 3.
                Map<String,Object> map = (Map<String,Object>) holidayBalanceMap.get(id);
                double havedztsc = Util.null2String(map.get("ztsc")).equals("") ? 0 : Double.valueOf(map.get("ztsc").toString());
                double havedwxsc = Util.null2String(map.get("wxsc")).equals("") ? 0 : Double.valueOf(map.get("wxsc").toString());
                double updatedztsc = Utils.add(havedztsc,ztsc);
                double updatedwxsc = Utils.subtract(havedwxsc,ztsc);
                String updateSql = "update uf_jcl_kq_jqye set wxsc=?,ztsc=? where id=?";
                // The first failed update returns "0" with a message.
                if(!DbTools.update( updateSql ,updatedwxsc,updatedztsc,id)){
                    String message = "更新假期余额失败";
                    log.error( message );
                    requestInfo.getRequestManager().setMessageid("11111" + requestid + "22222");
                    requestInfo.getRequestManager().setMessagecontent(message);
                    return "0";
                }
            }

        } catch (Exception e) {
            // Exceptions, such as a non-numeric qjsc or a missing second detail table, return "0"
            // without a message on the request.
            log.error("AskForLeaveWorkFlowSubmitAction error : [{}]",e);
            return "0";
        }

        // Reached only after every day is covered and every write has succeeded.
        return "1";
    }

}
