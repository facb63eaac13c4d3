package com.engine.attendance.workflow;

import static org.junit.Assert.assertEquals;

import com.engine.attendance.workflow.service.MakeUpClockInService;
import com.engine.attendance.workflow.service.impl.MakeUpClockInServiceImpl;
import com.engine.common.util.ServiceUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class AttendanceCycleTest extends AttendanceTestBase {

    private final MakeUpClockInService service = ServiceUtil.getService(MakeUpClockInServiceImpl.class);

    private Map<String, Object> openCycles() {
        Map<String, Object> params = new HashMap<>();
        params.put("userId", "1");
        params.put("submitDate", TODAY.toString());
        return service.getKqCycleTimeIntervalCmd(params);
    }

    @Test
    public void openCyclesAreThoseOfThisAndLastMonthNotYetClosed() {
        assignCycleName(0, 1);
        cycle(1, TODAY, TODAY);
        cycle(2, TODAY.minusMonths(1), TODAY.minusDays(1));
        cycle(3, TODAY.minusMonths(2), TODAY.plusDays(5));

        Map<String, Object> result = openCycles();
        assertEquals(true, result.get("status"));
        assertEquals(Collections.singletonList(cycleDates(TODAY)), result.get("data"));
    }
}
