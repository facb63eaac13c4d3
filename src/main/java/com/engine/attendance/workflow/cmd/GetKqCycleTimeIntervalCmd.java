/*
 * Finds the attendance cycle date ranges that an applicant may still submit into. execute takes
 * the first attendance set id that CommonUtil.getDataIds returns for the user, and builds a chain
 * of the user's department id followed by its parent department ids. It then queries cycles of
 * that set for the submission month and the month before, joined with their detail rows. A detail
 * row whose tsbm matches the department chain adds its cycle when submitDate is not after that
 * row's deadline. Any cycle whose main deadline has not passed is then added, unless a range with
 * the same start is already listed. Ranges go under "data", and "status" is false when no set
 * exists or an error occurs.
 */
package com.engine.attendance.workflow.cmd;

import com.engine.common.biz.AbstractCommonCommand;
import com.engine.common.entity.BizLogContext;
import com.engine.common.util.CommonUtil;
import com.engine.common.util.DateUtil;
import com.engine.common.util.DbTools;
import com.engine.common.util.Utils;
import com.engine.core.interceptor.CommandContext;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weaver.general.Util;
import weaver.hrm.company.DepartmentComInfo;

public class GetKqCycleTimeIntervalCmd extends AbstractCommonCommand<Map<String, Object>> {

    private static final Logger log = LoggerFactory.getLogger(GetKqCycleTimeIntervalCmd.class);

    public GetKqCycleTimeIntervalCmd(Map<String, Object> params) {
        this.params = params;
    }

    public BizLogContext getLogContext() {
        return null;
    }

    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        //申请人id
        String userId = Util.null2String(params.get("userId"));
        String submitDate = Util.null2String(params.get("submitDate"));
        log.info("GetKqCycleTimeIntervalCmd userId:[{}],submitDate:[{}]", userId, submitDate);

        // The form mode id for uf_jcl_kq_kqzqmc is passed to CommonUtil.getDataIds to find the
        // attendance sets that apply to this user.
        String modeId = (String) Utils.getFormmodeIdMap().get("uf_jcl_kq_kqzqmc");

        Set<String> attendanceSetIds = CommonUtil.getDataIds(userId, modeId, null, null);
        log.info("attendanceSetIds : {}", attendanceSetIds);


        String sql = "select id,departmentid,subcompanyid1 from hrmresource where id =?";
        Map<String, Object> resourceMap = DbTools.getSqlToMap(sql, userId);
        String deptid = Util.null2String(resourceMap.get("departmentid"));
        String pdeptids = "";

        List<Map<String, Object>> dateList = Lists.newArrayList();
        Map<String, Object> resultMap = Maps.newHashMap();
        resultMap.put("status", true);
        // dateList is placed in the result before it is filled, so every range added below appears
        // in "data".
        resultMap.put("data", dateList);

        try {
            DepartmentComInfo departmentComInfo = new DepartmentComInfo();
            pdeptids = departmentComInfo.getAllParentDepartId(Util.null2String(resourceMap.get("departmentid")), pdeptids);
            // The user's own department id is put in front of the returned parent ids, so tsbm can
            // match either the own department or an ancestor.
            pdeptids = deptid + pdeptids;
            log.info("pdeptids : [{}]", pdeptids);
            LocalDateTime nowLocalDateTime = DateUtil.getTime(submitDate);
            int nowyear = nowLocalDateTime.getYear();
            int nowMonth = nowLocalDateTime.getMonth().getValue();

            // The previous month is queried as well; for a submission in January, nowMonth is 1
            // and beforeYear is one less than nowyear, with beforeMonth 12.
            LocalDateTime beforeLocalDateTime = DateUtil.getTime(submitDate).minusMonths(1);
            int beforeYear = beforeLocalDateTime.getYear();
            int beforeMonth = beforeLocalDateTime.getMonth().getValue();

            sql = "select a.zt,a.ksrq,a.jsrq,a.gzrq,a.gzsj,b.zt dtzt,b.tsbm,b.gzrq dtgzrq,b.gzsj dtgzsj from uf_jcl_kq_kqzq a " +
                    "left join uf_jcl_kq_kqzq_dt1 b on a.id=b.mainid where  a.mc=? and (a.nd=? and a.yf=? or a.nd=? and a.yf=?)";
            // With no attendance set, the method returns before any query, with status false and
            // an empty data list.
            if (attendanceSetIds.toArray().length == 0) {
                resultMap.put("status", false);
                return resultMap;
            }
            // Only the first id is used, in the set's iteration order.
            List<Map<String, Object>> list = DbTools.getSqlToList(sql, attendanceSetIds.toArray()[0], nowyear, nowMonth,
                    beforeYear, beforeMonth);
            log.info("GetKqCycleTimeIntervalCmd list : [{}]", list);

            for (Map<String, Object> dataMap : list) {
                String tsbm = Util.null2String(dataMap.get("tsbm"));
                // Department-specific deadlines are handled first. Only detail rows with a
                // non-empty tsbm that CommonUtil.ifContainStr matches against the department
                // chain, split on commas, are considered.
                if (!"".equals(tsbm) && CommonUtil.ifContainStr(pdeptids, tsbm, ",")){
                    String gzrq = Util.null2String(dataMap.get("dtgzrq")) + " " + Util.null2String(dataMap.get("dtgzsj")) + ":00";

                    // compareTo <= 0 keeps the cycle when the submission time is at or before the
                    // deadline built from dtgzrq, dtgzsj and ":00".
                    if (DateUtil.getTime(submitDate).compareTo(DateUtil.getTime(gzrq)) <= 0) {
                        Map<String, Object> date = Maps.newHashMap();
                        date.put("startDate", dataMap.get("ksrq"));
                        date.put("endDate", dataMap.get("jsrq"));
                        dateList.add(date);
                    }
                }

            }

            // The left join repeats a cycle once for each detail row. The start-date check below
            // therefore adds each cycle only once, and it skips ranges already taken from a
            // department deadline.
            for (Map<String, Object> dataMap : list) {
                String gzrq = Util.null2String(dataMap.get("gzrq")) + " " + Util.null2String(dataMap.get("gzsj")) + ":00";

                if (DateUtil.getTime(submitDate).compareTo(DateUtil.getTime(gzrq)) <= 0) {
                    Map<String, Object> date = Maps.newHashMap();
                    List<Map<String, Object>> filterDate = dateList.stream().filter(e -> e.get("startDate").equals(dataMap.get("ksrq"))).collect(Collectors.toList());
                    if (filterDate.size() == 0) {
                        date.put("startDate", dataMap.get("ksrq"));
                        date.put("endDate", dataMap.get("jsrq"));
                        dateList.add(date);
                    }
                }

            }
        }catch (Exception e){
            // On any exception, status becomes false, but ranges collected before the failure stay
            // in data.
            log.error("catch error :{}", e);
            resultMap.put("status", false);
        }

        log.info("GetKqCycleTimeIntervalCmd dateList : [{}]", dateList);
        return resultMap;
    }
}
