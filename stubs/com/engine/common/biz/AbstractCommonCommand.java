// Stand-in for the host platform's command base class; not deployed with the add-on.
package com.engine.common.biz;

import com.engine.core.interceptor.CommandContext;

import java.util.Map;

import weaver.hrm.User;

public abstract class AbstractCommonCommand<T> {

    protected User user;

    protected Map<String, Object> params;

    public abstract T execute(CommandContext commandContext);
}
