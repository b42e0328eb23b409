/*
 * Sample FlowTask that logs each lifecycle callback under its name. onKeepRunning hands one
 * logging runnable to the executor and returns 2000, and getSourceProvider exposes a SQLite file
 * in the task's root folder.
 */
package com.telmelix.flow.example;

import com.telmelix.base.core.Context;
import com.telmelix.base.core.PromiseExecutor;
import com.telmelix.base.storge.SqliteStorge;
import com.telmelix.base.storge.SqliteStorgeSource;
import com.telmelix.base.sys.SysSourceProvider;
import com.telmelix.base.sys.task.TaskConfig;
import com.telmelix.flow.FlowTask;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Example task: every two seconds one promise writes a numbered line to the project's log.
 */
public class ExampleTask extends FlowTask {
	/**
	 * Atomic because the runnables that increment it run on executor threads, possibly several at
	 * once, not on the caller's thread.
	 */
	private AtomicInteger count = new AtomicInteger(0);

	public ExampleTask(TaskConfig config) {
		super(config);
	}

	@Override
	protected void onStartup(Context context, PromiseExecutor executor) {
		context.getLog().i(getName(), "启动");
	}

	@Override
	protected long onKeepRunning(final Context context, PromiseExecutor executor) {
		executor.submit(new Runnable() {
			@Override
			public void run() {
				// Each run takes the next number, so the counts logged are 1, 2, 3 in increment
				// order even when runs overlap.
				context.getLog().i(getName(), "第" + count.incrementAndGet() + "次运行");
			}
		});
		return 2000;
	}

	@Override
	protected void onTimeup(Context context, PromiseExecutor executor, String scheduleName) {
		context.getLog().i(getName(), "定时: " + scheduleName);
	}

	@Override
	protected void onShutdown(Context context) {
		context.getLog().i(getName(), "关闭");
	}

	@Override
	protected void onSleep(Context context) {
		context.getLog().i(getName(), "休眠");
	}

	/**
	 * The project's storge.db, under the project's name.
	 */
	@Override
	public SysSourceProvider getSourceProvider() {
		// Every call builds a new storage and provider over the same file; nothing is cached
		// between calls.
		File file = new File(getTaskConfig().getRootFile(), "storge.db");
		return new SqliteStorgeSource(new SqliteStorge(file, getName())).createSysSourceProvider();
	}
}
