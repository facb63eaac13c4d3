/*
 * Declares one map-in, map-out query of a person's open attendance cycles.
 */
package com.engine.attendance.workflow.service;

import java.util.Map;

public interface MakeUpClockInService {

    Map<String, Object> getKqCycleTimeIntervalCmd(Map<String, Object> params);
}
