// Stand-in for the host platform's class; not deployed with the add-on.
package com.engine.core.interceptor;

public class CommandContext {
}
