/*
 * Turns a workflow request's main and detail tables into plain field maps, inserts rows built from
 * maps, compares two separator-joined lists, and finds the mode data ids assigned to a person.
 * Both table readers copy the fields first and then put the row id under "id", so a field also
 * named id is overwritten. insertBatch and getDataIds reach the database only through DbTools.
 */
package com.engine.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import weaver.general.Util;
import weaver.soa.workflow.request.RequestInfo;

public class CommonUtil {

    /**
     * 主表字段 -> 值, plus "id", the main row's id
     */
    public static HashMap<String, String> getMainTableInfo(RequestInfo requestInfo) {
        HashMap<String, String> mainTableData = new HashMap<>(requestInfo.getMainFields());
        mainTableData.put("id", requestInfo.getMainId());
        return mainTableData;
    }

    /**
     * 明细表(index 从0开始)的行: 字段 -> 值, plus "id", the row's id
     */
    public static List<Map<String, String>> getDetailTableInfo(RequestInfo requestInfo, int index) {
        List<Map<String, String>> detailTableData = new ArrayList<>();
        RequestInfo.DetailTable[] detailTables = requestInfo.getDetailTableInfo().getDetailTable();
        // An index past the last detail table gives an empty list rather than an exception; a
        // negative index still throws.
        if (index >= detailTables.length) {
            return detailTableData;
        }
        for (RequestInfo.Row row : detailTables[index].getRows()) {
            Map<String, String> rowData = new HashMap<>(row.getCells());
            rowData.put("id", row.getId());
            detailTableData.add(rowData);
        }
        return detailTableData;
    }

    /**
     * 每个map插入一行, keys as columns; true when every insert succeeds
     */
    public static boolean insertBatch(List<Map<String, Object>> dataList, String tableName) {
        for (Map<String, Object> data : dataList) {
            List<String> columns = new ArrayList<>(data.keySet());
            // Columns follow the map's key order and values are bound in that same order, e.g.
            // {a=1,b=2} gives insert into t (a,b) values (?,?) bound to 1,2.
            String sql = "insert into " + tableName + " (" + String.join(",", columns) + ") values ("
                    + String.join(",", Collections.nCopies(columns.size(), "?")) + ")";
            // Returns false at the first failing insert, leaving the later maps uninserted; an
            // empty list returns true.
            if (!DbTools.update(sql, columns.stream().map(data::get).toArray())) {
                return false;
            }
        }
        return true;
    }

    /**
     * b 按 separator 拆分后, 是否有一项在 a 按 separator 拆分后的各项中
     */
    public static boolean ifContainStr(String a, String b, String separator) {
        // separator is a regular expression, as String.split takes it; e.g. a="1,2,3", b="4,2"
        // with "," gives true because 2 is in both.
        List<String> items = Arrays.asList(a.split(separator));
        return Arrays.stream(b.split(separator)).anyMatch(items::contains);
    }

    /**
     * 建模模块中分配给人员、其部门或其分部的数据id (uf_jcl_syfw.dxlx: 0 人员, 1 部门, 2 分部)
     */
    public static Set<String> getDataIds(String userId, String modeId, String deptId, String subcompanyId) {
        // Only a null department or subcompany is filled from the person's hrmresource row; a
        // value passed in is kept as given.
        if (deptId == null || subcompanyId == null) {
            Map<String, Object> resource = DbTools.getSqlToMap("select departmentid,subcompanyid1 from hrmresource where id=?", userId);
            deptId = deptId == null ? Util.null2String(resource.get("departmentid")) : deptId;
            subcompanyId = subcompanyId == null ? Util.null2String(resource.get("subcompanyid1")) : subcompanyId;
        }
        // Matches the person directly, their department or their subcompany; ordering by dxlx
        // lists person assignments before department ones, then subcompany ones.
        String sql = "select dataid from uf_jcl_syfw where modeid=? and (dxlx='0' and dx=? or dxlx='1' and dx=? or dxlx='2' and dx=?) order by dxlx,id";
        // The LinkedHashSet keeps that order and keeps a dataid assigned more than once only at
        // its first place.
        Set<String> dataIds = new LinkedHashSet<>();
        for (Map<String, Object> row : DbTools.getSqlToList(sql, modeId, userId, deptId, subcompanyId)) {
            dataIds.add(row.get("dataid").toString());
        }
        return dataIds;
    }
}
