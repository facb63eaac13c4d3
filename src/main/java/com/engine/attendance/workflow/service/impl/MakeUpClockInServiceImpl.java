/*
 * Implements the cycle query by wrapping the parameter map in a GetKqCycleTimeIntervalCmd and
 * handing it to the inherited commandExecutor, returning that command's result map as it comes
 * back.
 */
package com.engine.attendance.workflow.service.impl;

import com.engine.attendance.workflow.cmd.GetKqCycleTimeIntervalCmd;
import com.engine.attendance.workflow.service.MakeUpClockInService;
import com.engine.core.impl.Service;

import java.util.Map;

public class MakeUpClockInServiceImpl extends Service implements MakeUpClockInService {

    @Override
    public Map<String, Object> getKqCycleTimeIntervalCmd(Map<String, Object> params) {
        return commandExecutor.execute(new GetKqCycleTimeIntervalCmd(params));
    }
}
