// Stand-in for the host platform's command runner; not deployed with the add-on.
package com.engine.core.interceptor;

import com.engine.common.biz.AbstractCommonCommand;

public class CommandExecutor {

    public <T> T execute(AbstractCommonCommand<T> command) {
        return command.execute(new CommandContext());
    }
}
