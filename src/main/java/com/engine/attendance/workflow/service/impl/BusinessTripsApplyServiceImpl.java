/*
 * Lists one person's business trip detail rows. getBusinessTripsApplyList selects ids from
 * uf_jcl_kq_ccjl where ccr is targetUserId, adding optional cclx and date filters. It then loads
 * every uf_jcl_kq_ccjl_dt1 row with a matching mainid and returns them under "result", or null
 * when none match. Unlike the leave record query, no detail row is dropped because of its cxcc
 * value.
 */
package com.engine.attendance.workflow.service.impl;

import com.engine.attendance.workflow.service.BusinessTripsApplyService;
import com.engine.common.util.DbTools;
import com.engine.core.impl.Service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weaver.general.Util;

public class BusinessTripsApplyServiceImpl extends Service implements BusinessTripsApplyService {

	private static final Logger log = LoggerFactory.getLogger(BusinessTripsApplyServiceImpl.class);

	@Override
	public Map<String, Object> getBusinessTripsApplyList(Map<String, Object> params) {

		Map<String, Object> retmap = new HashMap<>();

		String targetUserId = Util.null2String(params.get("targetUserId"));
		String businessTripsType = Util.null2String(params.get("businessTripsType"));
		String startDate = Util.null2String(params.get("startDate"));
		String endDate = Util.null2String(params.get("endDate"));

		log.info("targetUserId : {}, businessTripsType : {}, startDate : {}, endDate : {}", targetUserId, businessTripsType, startDate, endDate);

		// Each added condition appends its value in placeholder order, which keeps sqlParams
		// aligned with the question marks.
		List<Object> sqlParams = new ArrayList<>();
		sqlParams.add(targetUserId);
		String sql = "select * from uf_jcl_kq_ccjl where ccr=?";

		if (!businessTripsType.equals("")) {
			sql += " and cclx = ?";
			sqlParams.add(businessTripsType);
		}
		// The two date filters keep records whose ksrq is not before startDate and whose jsrq is
		// not after endDate.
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

		// An empty targetUserId skips the query, so mainIdList stays empty and "result" is null.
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
			// The collected header ids are joined straight into the IN clause of the detail query.
			String detailSql = "select a.id,a.cxcc,a.ksrq,a.kssj,a.jsrq,a.jssj,a.ccsc,a.qtcc,a.btcc,a.cxsm " +
					"from uf_jcl_kq_ccjl_dt1 a where " +
					"mainid in (" + String.join(",", mainIdList) + ")";

			List<Map<String, Object>> detailList = DbTools.getSqlToList(detailSql);

			if (detailList.size() > 0) {
				retmap.put("result", detailList);
			} else {
				retmap.put("result", null);
			}

			log.info("detailList : [{}]", detailList);
		} else {
			retmap.put("result", null);
		}

		return retmap;
	}
}
