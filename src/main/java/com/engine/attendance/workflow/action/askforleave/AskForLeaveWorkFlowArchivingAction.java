/*
 * At archiving, moves the leave time recorded in the second detail table from ztsc to yxsc on the
 * matching uf_jcl_kq_jqye balance rows. It loads the balance rows of employee qjry and leave type
 * sjqjlx that are valid on the first leave start date, and keys them by id. It then totals sysc
 * per jqye and issues one update per balance id. A failed update or any exception inside the try
 * returns "0".
 */
package com.engine.attendance.workflow.action.askforleave;

import com.engine.common.util.CommonUtil;
import com.engine.common.util.DbTools;
import com.engine.common.util.Utils;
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

public class AskForLeaveWorkFlowArchivingAction implements Action {

    private static final Logger log = LoggerFactory.getLogger(AskForLeaveWorkFlowArchivingAction.class);

    @Override
    public String execute(RequestInfo requestInfo) {
        // 获取主表数据明细表数据
        HashMap<String, String> mainTableData = CommonUtil.getMainTableInfo(requestInfo);
        log.info("mainTableData : [{}]", mainTableData);
        List<Map<String, String>> detailTableData = CommonUtil.getDetailTableInfo(requestInfo, 0);
        log.info("detailTableData : [{}]", detailTableData);
        List<Map<String, String>> detailTable2 = CommonUtil.getDetailTableInfo(requestInfo, 1);
        log.info("detailTable2 : [{}]", detailTable2);

        String qjry = mainTableData.get("qjry");
        String jqlx = mainTableData.get("sjqjlx");
        // Reading row 0 means the first detail table must have at least one row.
        String firstStartDate = detailTableData.get(0).get("ksrq");

        // Returns balances valid on that day: effective date sxrq on or before it, and extended
        // expiry yqsxrq on or after it.
        String sql = "select id,jqid,sxrq,ktsc,yxsc,wxsc,yqsxrq,ztsc from uf_jcl_kq_jqye where ygid=? and jqid=? and sxrq<=? and yqsxrq>=? order by sxrq";
        List<Map<String, Object>> holidayBalanceList = DbTools.getSqlToList(sql,qjry,jqlx,firstStartDate,firstStartDate);
        // The key is the id as a string, so the jqye values stored in the second detail table can
        // be looked up directly.
        Map<String, Object> holidayBalanceMap = holidayBalanceList.stream().collect(Collectors.toMap(e -> e.get("id").toString(), e -> e));

        try{
            // Accumulates, per balance id, the total sysc across all rows. For example, rows of 3
            // and 2 for the same jqye give 5.
            Map<String, Object> balanceMap = Maps.newHashMap();
            // 存放余额
            for(Map<String, String> data : detailTable2){
                String jqye = Util.null2String(data.get("jqye"));
                double sysc = Double.valueOf(data.get("sysc"));
                double havedSysc = balanceMap.get( jqye) == null ? 0 : Double.valueOf( balanceMap.get( jqye).toString());
                sysc = Utils.add(sysc,havedSysc);
                balanceMap.put(jqye,sysc);
            }

            for(Map.Entry<String,Object> entry : balanceMap.entrySet()){
                String id = entry.getKey();
                double ztsc = Double.valueOf(entry.getValue().toString());
                Map<String,Object> map = (Map<String,Object>) holidayBalanceMap.get(id);
                // A missing or empty field counts as 0.
                double havedztsc = Util.null2String(map.get("ztsc")).equals("") ? 0 : Double.valueOf(map.get("ztsc").toString());
                double havedyxsc = Util.null2String(map.get("yxsc")).equals("") ? 0 : Double.valueOf(map.get("yxsc").toString());
                // Worked example: stored ztsc 5, yxsc 1 and total 5 give ztsc 0 and yxsc 6.
                double updatedztsc = Utils.subtract(havedztsc,ztsc);
                double updatedyxsc = Utils.add(havedyxsc,ztsc);
                String updateSql = "update uf_jcl_kq_jqye set yxsc=?,ztsc=? where id=?";
                // A false result stops the loop and returns "0" with a message.
                if(!DbTools.update( updateSql ,updatedyxsc,updatedztsc,id)){
                    String message = "更新假期余额失败";
                    log.error( message );
                    requestInfo.getRequestManager().setMessageid("11111" + requestInfo.getRequestid() + "22222");
                    requestInfo.getRequestManager().setMessagecontent(message);
                    return "0";
                }
            }

        } catch (Exception e) {
            // Any exception here, such as a non-numeric sysc, returns "0" without setting a
            // message on the request.
            log.error("AskForLeaveWorkFlowArchivingAction error : [{}]",e);
            return "0";
        }
        return "1";
    }
}
