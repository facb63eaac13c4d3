// Stand-in for the host platform's workflow request handed to node actions; not deployed with the add-on.
package weaver.soa.workflow.request;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RequestInfo {

    private String requestid;

    private String mainId;

    private final Map<String, String> mainFields = new LinkedHashMap<>();

    private final RequestManager requestManager = new RequestManager();

    private final DetailTableInfo detailTableInfo = new DetailTableInfo();

    public String getRequestid() {
        return requestid;
    }

    public void setRequestid(String requestid) {
        this.requestid = requestid;
    }

    /** Id of the form's main table row. */
    public String getMainId() {
        return mainId;
    }

    public void setMainId(String mainId) {
        this.mainId = mainId;
    }

    /** Main table field name to value; the caller fills it. */
    public Map<String, String> getMainFields() {
        return mainFields;
    }

    public RequestManager getRequestManager() {
        return requestManager;
    }

    public DetailTableInfo getDetailTableInfo() {
        return detailTableInfo;
    }

    public static class RequestManager {

        private String messageid;

        private String messagecontent;

        public String getMessageid() {
            return messageid;
        }

        public void setMessageid(String messageid) {
            this.messageid = messageid;
        }

        public String getMessagecontent() {
            return messagecontent;
        }

        public void setMessagecontent(String messagecontent) {
            this.messagecontent = messagecontent;
        }
    }

    public static class DetailTableInfo {

        private final List<DetailTable> tables = new ArrayList<>();

        public DetailTable[] getDetailTable() {
            return tables.toArray(new DetailTable[0]);
        }

        /** Detail table at the 0-based index, adding empty tables up to it. */
        public DetailTable table(int index) {
            while (tables.size() <= index) {
                tables.add(new DetailTable());
            }
            return tables.get(index);
        }
    }

    public static class DetailTable {

        private String tableDBName;

        private final List<Row> rows = new ArrayList<>();

        public String getTableDBName() {
            return tableDBName;
        }

        public void setTableDBName(String tableDBName) {
            this.tableDBName = tableDBName;
        }

        public List<Row> getRows() {
            return rows;
        }
    }

    public static class Row {

        private final String id;

        private final Map<String, String> cells;

        public Row(String id, Map<String, String> cells) {
            this.id = id;
            this.cells = cells;
        }

        public String getId() {
            return id;
        }

        /** Cell name to value. */
        public Map<String, String> getCells() {
            return cells;
        }
    }
}
