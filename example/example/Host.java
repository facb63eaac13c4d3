// Plays the host platform's part for one call: the workflow engine running a node action, or the
// web layer calling a service. Not deployed with the add-on.
//
// Arguments: <class>[#method] [requestid=N] [field=value ...] [-dN field=value,field=value ...]... [-tN tableDbName]...
package example;

import com.engine.common.util.CommonUtil;
import com.engine.common.util.ServiceUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import weaver.interfaces.workflow.action.Action;
import weaver.soa.workflow.request.RequestInfo;

/**
 * Part before # names the class; with no # the class runs as an Action, otherwise the part after #
 * is the service method to call.
 */
public class Host {

    public static void main(String[] args) throws Exception {
        String[] target = args[0].split("#");
        RequestInfo requestInfo = new RequestInfo();
        for (int i = 1; i < args.length; i++) {
            if (args[i].startsWith("-d")) {
                // -dN and -tN count detail tables from 1 while table() counts from 0; the value is
                // the next argument, so ++i also steps past it.
                int table = Integer.parseInt(args[i].substring(2)) - 1;
                Map<String, String> cells = new LinkedHashMap<>();
                for (String cell : args[++i].split(",")) {
                    String[] pair = cell.split("=", 2);
                    cells.put(pair[0], pair[1]);
                }
                // The id cell becomes the row id and the rest stay as cells, e.g. -d1 id=11,ksrq=x
                // adds row 11 with ksrq to the first table; with no id cell the row id is null.
                requestInfo.getDetailTableInfo().table(table).getRows().add(new RequestInfo.Row(cells.remove("id"), cells));
            } else if (args[i].startsWith("-t")) {
                int table = Integer.parseInt(args[i].substring(2)) - 1;
                requestInfo.getDetailTableInfo().table(table).setTableDBName(args[++i]);
            } else {
                // Only the first = splits, so a value may itself contain =; requestid and id set
                // the request and main row ids instead of a main field.
                String[] pair = args[i].split("=", 2);
                if ("requestid".equals(pair[0])) {
                    requestInfo.setRequestid(pair[1]);
                } else if ("id".equals(pair[0])) {
                    requestInfo.setMainId(pair[1]);
                } else {
                    requestInfo.getMainFields().put(pair[0], pair[1]);
                }
            }
        }

        Class<?> type = Class.forName(target[0]);
        if (target.length == 1) {
            String code = ((Action) type.newInstance()).execute(requestInfo);
            System.out.println("code: " + code);
            System.out.println("message: " + requestInfo.getRequestManager().getMessagecontent());
            return;
        }

        // A service sees each main field at top level and again under mainTableData, plus the
        // first detail table's rows with their ids under detailTableData.
        Map<String, Object> params = new HashMap<>(requestInfo.getMainFields());
        params.put("mainTableData", requestInfo.getMainFields());
        params.put("detailTableData", CommonUtil.getDetailTableInfo(requestInfo, 0));
        Object service = ServiceUtil.getService(type);
        try {
            // The method must be public and take exactly one Map; whatever it returns is printed.
            System.out.println(type.getMethod(target[1], Map.class).invoke(service, params));
        } catch (InvocationTargetException e) {
            // An exception thrown inside the service is unwrapped so only its message prints; any
            // other reflection failure ends main.
            System.out.println(e.getCause().getMessage());
        }
    }
}
