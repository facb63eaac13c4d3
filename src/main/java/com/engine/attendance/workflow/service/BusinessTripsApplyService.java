/*
 * Declares one trip-record query that takes and returns a parameter map.
 */
package com.engine.attendance.workflow.service;

import java.util.Map;

public interface BusinessTripsApplyService {

    Map<String, Object> getBusinessTripsApplyList(Map<String, Object> params);
}
