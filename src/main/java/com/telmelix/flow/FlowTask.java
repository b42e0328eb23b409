/*
 * Adds a settable name and an optional source provider to Task. getName returns null until setName
 * is called, and subclasses override getSourceProvider to expose storage.
 */
package com.telmelix.flow;

import com.telmelix.base.sys.SysSourceProvider;
import com.telmelix.base.sys.task.Task;
import com.telmelix.base.sys.task.TaskConfig;

/**
 * Base of the task classes a flow project binds; FlowProject gives it the project name.
 */
public abstract class FlowTask extends Task {
	private String name;

	public FlowTask(TaskConfig config) {
		super(config);
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Storage and services this task exposes through Flows; null when it exposes none.
	 */
	public SysSourceProvider getSourceProvider() {
		return null;
	}
}
