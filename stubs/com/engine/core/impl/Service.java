// Stand-in for the host platform's service base class; not deployed with the add-on.
package com.engine.core.impl;

import com.engine.core.interceptor.CommandExecutor;

import weaver.hrm.User;

public class Service {

    protected User user;

    protected CommandExecutor commandExecutor = new CommandExecutor();
}
