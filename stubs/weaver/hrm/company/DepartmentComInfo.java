// Stand-in for the host platform's department cache, read from hrmdepartment; not deployed with the add-on.
package weaver.hrm.company;

import weaver.conn.RecordSet;

public class DepartmentComInfo {

    /** acc followed by ",<id>" for each ancestor of the department, nearest first. */
    public String getAllParentDepartId(String departmentId, String acc) {
        RecordSet recordSet = new RecordSet();
        recordSet.executeQuery("select supdepid from hrmdepartment where id=?", departmentId);
        String parentId = recordSet.next() ? recordSet.getString("supdepid") : null;
        if (parentId == null || "".equals(parentId) || "0".equals(parentId)) {
            return acc;
        }
        return getAllParentDepartId(parentId, acc + "," + parentId);
    }
}
