/*
 * Promise context for a task. TaskPromiseKeeper calls its three hooks on startup, on a stop
 * request and on termination, and here they do nothing.
 */
package com.telmelix.base.sys.task;

import com.telmelix.base.core.impl.PromiseContext;

public class TaskContext extends PromiseContext {

    public void onTaskStartUp(Task task){

    }
    public void onTaskTerminate(Task task){

    }
    public void onRequestStoping(Task task){

    }
}
