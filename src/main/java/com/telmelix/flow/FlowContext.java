/*
 * Task context tied to one FlowProject: log output goes to that project's LogDB, and the LogDB
 * caches are flushed after a task terminates or a stop is requested, each time after the base
 * handler has run.
 */
package com.telmelix.flow;

import com.telmelix.base.core.ILog;
import com.telmelix.base.sys.task.Task;
import com.telmelix.base.sys.task.TaskContext;

public class FlowContext extends TaskContext {
	private FlowProject project;
	public FlowContext(FlowProject project){
		this.project = project;
	}
	@Override
	public ILog getLog() {
		return project.getLogDB().getILog();
	}
	@Override
	public void onTaskStartUp(Task task) {
		super.onTaskStartUp(task);
	}
	@Override
	public void onTaskTerminate(Task task) {
		super.onTaskTerminate(task);
		project.getLogDB().flushCaches();
	}
	@Override
	public void onRequestStoping(Task task) {
		super.onRequestStoping(task);
		project.getLogDB().flushCaches();
	}
}
