// Stand-in for the host platform's workflow node action interface; not deployed with the add-on.
package weaver.interfaces.workflow.action;

import weaver.soa.workflow.request.RequestInfo;

public interface Action {

    String execute(RequestInfo requestInfo);
}
