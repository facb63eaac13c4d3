/*
 * Looks up one person's leave records and returns their detail rows. execute selects ids from
 * uf_jcl_kq_qjjl for targetUserId, narrowed by optional type and date filters. It then loads the
 * matching uf_jcl_kq_qjjl_dt1 rows whose cxqj is not 1 and puts them under "result", or null when
 * nothing matches.
 */
package com.engine.attendance.workflow.cmd;

import com.engine.common.biz.AbstractCommonCommand;
import com.engine.common.entity.BizLogContext;
import com.engine.common.util.DbTools;
import com.engine.core.interceptor.CommandContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weaver.general.Util;
import weaver.hrm.User;

public class GetAskForLeaveRecordListCmd  extends AbstractCommonCommand<Map<String, Object>> {

	private static final Logger log = LoggerFactory.getLogger(GetAskForLeaveRecordListCmd.class);

	public GetAskForLeaveRecordListCmd(Map<String, Object> params, User user) {
		this.user = user;
		this.params = params;
	}
	
	public BizLogContext getLogContext() {
		return null;
	}

	@Override
	public Map<String, Object> execute(CommandContext commandContext) {
		
		Map<String, Object> retmap = new HashMap<>();
		
		String targetUserId = Util.null2String(params.get("targetUserId"));
		// The leave type filter is read from the "businessTripsType" parameter; an empty or absent
		// value leaves out the jqlx condition.
		String holidayType = Util.null2String(params.get("businessTripsType"));
		String startDate = Util.null2String(params.get("startDate"));
		String endDate = Util.null2String(params.get("endDate"));

		log.info("targetUserId : {}, businessTripsType : {}, startDate : {}, endDate : {}", targetUserId, holidayType, startDate, endDate);

		// Each optional condition appends its placeholder and its value together, so sqlParams
		// stays in the same order as the question marks.
		List<Object> sqlParams = new ArrayList<>();
		sqlParams.add(targetUserId);
		String sql = "select * from uf_jcl_kq_qjjl where qjry=?";

		if (!holidayType.equals("")) {
			sql += " and jqlx = ?";
			sqlParams.add(holidayType);
		}
		if (!startDate.equals("")) {
			sql += " and ksrq >= ?";
			sqlParams.add(startDate);
		}
		if (!endDate.equals("")) {
			sql += " and jsrq <= ?";
			sqlParams.add(endDate);
		}

		log.info(sql);

		List<String> mainIdList = new ArrayList<>();

		// Without targetUserId no query runs, so mainIdList stays empty and "result" ends up null.
		if (!targetUserId.equals("")) {
			List<Map<String, Object>> datas = DbTools.getSqlToList(sql, sqlParams.toArray());
			if (datas.size() > 0) {
				datas.forEach(f -> {
					mainIdList.add(f.get("id").toString());
				});
			}
		}

		log.info("mainIdList : [{}]", mainIdList);

		if (mainIdList.size() > 0) {
			// The header ids are joined straight into the IN clause; detail rows with a null cxqj
			// are kept along with those holding any value other than 1.
			String detailSql = "select a.id,a.cxqj,a.ksrq,a.kssj,a.jsrq,a.jssj,a.qjsc,a.qtj,a.btj,a.cxsm " +
					"from uf_jcl_kq_qjjl_dt1 a where (a.cxqj is null or a.cxqj<>1) " +
					"and mainid in (" + String.join(",", mainIdList) + ")";

			List<Map<String, Object>> detailList = DbTools.getSqlToList(detailSql);

			if (detailList.size() > 0) {
				retmap.put("result", detailList);
			} else {
				// An empty detail list is reported as null rather than an empty list, the same as
				// when no header rows match.
				retmap.put("result", null);
			}

			log.info("detailList : [{}]", detailList);
		} else {
			retmap.put("result", null);
		}

		return retmap;
	}
}
