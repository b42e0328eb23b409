/*
 * Represents one flow project: a directory holding a SQLite store and a log database built on it,
 * a FlowContext that points back to this project, and the name, task class name and id that are
 * saved as JSON. getTask builds the Task once by reflection from the task class name, passing a
 * TaskConfig for the project directory, and caches it. getStatusInfo and getRunningInfo turn that
 * task's state into display text. Flows uses the package-private constructor and the JSON methods
 * to load and save projects.
 */
package com.telmelix.flow;

import com.alibaba.fastjson.JSONObject;
import com.telmelix.base.storge.SqliteStorge;
import com.telmelix.base.storge.db.LogDB;
import com.telmelix.base.sys.task.Task;
import com.telmelix.base.sys.task.TaskConfig;
import com.telmelix.base.sys.task.TaskContext;
import com.telmelix.base.sys.task.TaskPromiseKeeper;
import com.telmelix.base.sys.task.TaskService;

import java.io.File;
import java.lang.reflect.Constructor;

import org.apache.commons.lang3.StringUtils;

public class FlowProject {
	private String name;
	private String taskClassName;
	private int id;
	private File mDir;
	private FlowContext mFlowContext;
	private SqliteStorge mLocalStorge;
	private LogDB mLogDB;

	/**
	 * The storage and LogDB are built here, before any JSON is loaded, so getLog and the flush
	 * callbacks in the context can reach mLogDB from the moment the project exists.
	 */
	FlowProject(File dir) {
		mDir = dir;
		mFlowContext = new FlowContext(this);
		mLocalStorge = new SqliteStorge(new File(dir,"storge.db"),"");
		mLogDB = LogDB.build(mLocalStorge);
	}
	
	public SqliteStorge getLocalStorge(){
		return mLocalStorge;
	}
	
	public LogDB getLogDB(){
		return mLogDB;
	}

	public String getName() {
		return name;
	}

	public File getDir() {
		return mDir;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTaskClassName() {
		return taskClassName;
	}

	public void setTaskClassName(String taskClassName) {
		this.taskClassName = taskClassName;
	}

	/**
	 * Volatile so that the unlocked first check in getTask sees a fully built Task, because mTask
	 * is assigned only after the name has been set.
	 */
	private volatile Task mTask = null;

	public Task getTask() {
		if (mTask != null) {
			return mTask;
		}
		synchronized (this) {
			if (mTask != null) {
				return mTask;
			}
			// Any failure, such as a null or unknown class name, no constructor taking TaskConfig,
			// or a constructor that throws, leaves mTask null, so a later call tries again.
			try {
				Class taskClass = Class.forName(taskClassName);
				TaskConfig taskConfig = new TaskConfig(getDir());
				Constructor constructor = taskClass.getConstructor(TaskConfig.class);
				Task task = (Task) constructor.newInstance(taskConfig);
				// Only FlowTask instances receive the project name, before the task is published.
				if(task instanceof FlowTask){
					FlowTask ft = (FlowTask) task;
					ft.setName(getName());
				}
				mTask = task;
			} catch (Exception e) {
			}
		}
		return mTask;
	}

	/**
	 * A null task means no program is bound when the class name is null or empty, and that binding
	 * failed otherwise; an unlisted status gives empty text.
	 */
	public String getStatusInfo() {
		Task task = getTask();
		if (task == null) {
			if (StringUtils.isEmpty(taskClassName))
				return "未绑定程序";
			return "绑定程序失败";
		}
		switch (task.getStatus()) {
		case RUNNING:
			return "运行";
		case READY:
			return "准备";
		case SLEEP:
			return "休眠";
		case STOPING:
			return "停止中";
		case KEEP_RUNNING:
			return "保持运行";
		case START_UP:
			return "启动中";
		case SHUT_DOWN:
			return "已关闭";
		default:
			break;
		}
		return "";
	}
	public String getRunningInfo() {
		Task task = getTask();
		if (task == null) {
			return "";
		}
		// Only a run object that is a TaskPromiseKeeper yields a count, for example 3 pending
		// promises gives "运行个数：3"; anything else gives empty text.
		Object runObj = TaskService.getRunObject(task);
		if (runObj instanceof TaskPromiseKeeper) {
			TaskPromiseKeeper keeper = (TaskPromiseKeeper)runObj;
			int peddingPromise = keeper.getPromiseCount();
			return String.format("运行个数：%d",peddingPromise);
		}
		return "";
	}

	String toJsonString() {
		JSONObject obj = new JSONObject();
		obj.put("name", getName());
		obj.put("taskClassName", getTaskClassName());
		obj.put("id", getId());
		return obj.toJSONString();
	}

	void loadByJsonText(String jsonText) {
		JSONObject obj = JSONObject.parseObject(jsonText);
		setName(obj.getString("name"));
		setTaskClassName(obj.getString("taskClassName"));
		// When "id" is missing, getInteger gives null and unboxing it into setId throws, and Flows
		// then skips that project while loading.
		setId(obj.getInteger("id"));
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public TaskContext getFlowContext() {
		return mFlowContext;
	}
}
