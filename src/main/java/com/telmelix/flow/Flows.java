/*
 * Keeps the process-wide registry of flow projects, one per subdirectory of a root directory that
 * also holds a config.db key-value store. init must run after Sys.init: it creates the singleton,
 * registers it as a source provider and sizes the main executor from the stored thread limit.
 * Projects are read lazily from each subdirectory's flow.json into a map keyed by id, which also
 * sets the next id; create and save add and persist projects. The provider methods gather storage
 * and service sources from each project's FlowTask, and main starts the task of each project whose
 * task could be built and adds a hook that stops them.
 */
package com.telmelix.flow;

import com.telmelix.base.SimpleDB;
import com.telmelix.base.sys.ServiceSource;
import com.telmelix.base.sys.StorgeSource;
import com.telmelix.base.sys.Sys;
import com.telmelix.base.sys.SysSourceProvider;
import com.telmelix.base.sys.task.Task;
import com.telmelix.base.sys.task.TaskService;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;

public class Flows implements SysSourceProvider {
	/**
	 * Assigned only by init; get returns null until then.
	 */
	private static Flows g;
	private static final String PROJECT_CONFIG_FILE_NAME= "flow.json";
	private static final String CONFIG_FILE = "config.db";
	private String name;
	private String taskClassName;
	public static void main(String args[]) {
		Sys.init();
		// The registry root is the "flows" directory of Sys, and init sets g before the loop reads
		// it.
		init(Sys.get().getOrCreateDir("flows"));
		for (FlowProject project : g.getFlowProjects()) {
			Task task = project.getTask();
			if (task != null) {
				g.getTaskService().startup(project.getFlowContext(), task);
			}
			System.out.println(project.getId() + "  " + project.getName() + "  " + project.getStatusInfo());
		}
		// At JVM exit each project's task is shut down and waited for, one project after another.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			for (FlowProject project : g.getFlowProjects()) {
				Task task = project.getTask();
				if (task != null) {
					task.shutdownAndWait();
				}
			}
		}));
	}

	/**
	 * Next id to hand out; getFlowMap resets it to one above the highest id on disk, so it is
	 * valid only once the map has been loaded.
	 */
	private AtomicInteger flowIdGenerator = new AtomicInteger(0);
	private SimpleDB mSimpleDB;

	public String getName() {
		return name;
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

	
	public static Flows get() {
		return g;
	}

	public static void init(File file) {
		g = new Flows(file);
		Sys.get().addSourceProvider(g);
		// Falls back to 5 threads when MAX_THREAD_SIZE has never been stored.
		Sys.get().getMainExecutor().setThreadSize(g.getConfig(Config.MAX_THREAD_SIZE,5));
	}

	/**
	 * Only opens the key-value store; project directories are not read until getFlowMap is first
	 * called.
	 */
	private Flows(File dir) {
		mFile = dir;
		File file = new File(mFile, CONFIG_FILE);
		SimpleDB sdb = new SimpleDB();
		sdb.openFile(file);
		mSimpleDB = sdb;
	}

	public void setConfig(String name, Serializable value) {
		mSimpleDB.KV().put(name, value);
	}

	public <T extends Serializable> T getConfig(String name, T defauleValue) {
		return mSimpleDB.KV().get(name, defauleValue);
	}

	private final File mFile;

	public File getDir() {
		return mFile;
	}

	public File getOrCreateDir(String subDirName) {
		File subDir = new File(mFile, subDirName);
		// mkdirs is tried when the path is missing or is not a directory; if a plain file already
		// sits there, mkdirs fails and that path is still returned.
		if (!subDir.isDirectory() || !subDir.exists()) {
			subDir.mkdirs();
		}
		return subDir;
	}

	/**
	 * The project name is also its directory name, so an existing path of that name is refused
	 * with an IOException.
	 */
	public FlowProject create(String name,String taskClassName) throws IOException {

		File projectDir = new File(mFile, name);
		if (projectDir.exists()) {
			throw new IOException("名称已经存在: " + name);
		}
		projectDir.mkdirs();
		// The result of mkdirs is judged by checking again whether the directory now exists.
		if (projectDir.exists()) {
			FlowProject project = new FlowProject(projectDir);
			project.setName(name);
			project.setTaskClassName(taskClassName);
			// The map is loaded first, so the counter already starts after the highest id on disk.
			getFlowMap();
			// For example, with projects 0 and 4 on disk the counter holds 5, so this project gets
			// 5 and the next create gets 6.
			project.setId(flowIdGenerator.getAndIncrement());
			getFlowMap().put(project.getId(), project);
			// flow.json is written after the map insert, so if writing fails the project stays in
			// memory but is missing on disk at the next start.
			save(project);
			return project;
		} else {
			throw new IOException("创建文件夹失败: " + name);
		}

	}
	public FlowProject loadFromJsonFile(File jsonFile   ) throws IOException{
		String jsonText = FileUtils.readFileToString(jsonFile, "utf8");
		// The project directory is the JSON file's parent, and the FlowProject constructor sets up
		// its storage before the JSON is parsed.
		FlowProject project = new FlowProject(jsonFile.getParentFile());
		project.loadByJsonText(jsonText);
		return project;
		
	}

	public void save(FlowProject project) throws IOException {
		File flowJsonFile = new File(project.getDir(), PROJECT_CONFIG_FILE_NAME);
		FileUtils.writeStringToFile(flowJsonFile, project.toJsonString(),
				"utf8");
	}
	public FlowProject getFlowProject(int id){
		return getFlowMap().get(id);
	}
	
	/**
	 * Volatile so that the unlocked check in getFlowMap only sees the map once it has been fully
	 * filled.
	 */
	private volatile ConcurrentHashMap<Integer,FlowProject> mFlowMap = null;

	private ConcurrentHashMap<Integer,FlowProject> getFlowMap() {
		if (mFlowMap != null) {
			return mFlowMap;
		}
		synchronized (this) {
			if (mFlowMap != null) {
				return mFlowMap ;
			}
			File[] files = mFile.listFiles();
			ConcurrentHashMap<Integer,FlowProject> projectMap = new ConcurrentHashMap<Integer,FlowProject>(10);
			int maxId = -1;
			// Subdirectories without flow.json are skipped, and ones whose JSON cannot be read or
			// parsed are printed and skipped.
			for (File f : files) {
				if (f.isDirectory()) {
					File jsonFile = new File(f,PROJECT_CONFIG_FILE_NAME);
					if(!jsonFile.exists())
						continue;
					try {
						FlowProject project = loadFromJsonFile(jsonFile);
						// If two directories carry the same id, the one listed later replaces the
						// earlier one in the map.
						projectMap.put(project.getId(), project);
						if(project.getId()>maxId){
							maxId = project.getId();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// With no projects maxId stays -1, so ids start at 0.
			flowIdGenerator.set(maxId+1);
			mFlowMap = projectMap;
			return mFlowMap;

		}
	}



	/**
	 * Returns a new list each time, so changing it does not change the registry.
	 */
	public List<FlowProject> getFlowProjects() {
		return new ArrayList<FlowProject>(getFlowMap().values());
	}
	
	public static interface Config{
		public static final String MAX_THREAD_SIZE = "MAX_THREAD_SIZE";
	}
	private TaskService mTaskService;
	/**
	 * Built once from the Sys context on first call and reused afterwards.
	 */
	public TaskService getTaskService(){
		if(mTaskService!= null){
			return mTaskService;
		}
		synchronized (this) {
			if(mTaskService!= null){
				return mTaskService;
			}
			mTaskService = new TaskService(Sys.get().getContext());
			return mTaskService;
		}
	}
	@Override
	public List<StorgeSource> getStorgeSource() {
		List<FlowProject> projectList = getFlowProjects();
		if(projectList == null){
			return null;
		}
		ArrayList<StorgeSource> sources = new ArrayList<StorgeSource>();
		for(FlowProject p:projectList){
			Task task = p.getTask();
			if(task==null ||!(task instanceof FlowTask)){
				continue;
			}
			FlowTask flowTask = (FlowTask) task;
			SysSourceProvider provider = flowTask.getSourceProvider();
			if(provider!=null){
				List<StorgeSource> s=provider.getStorgeSource();
				if(s!=null)
					sources.addAll(s);
			}
		}
		return sources;
	}

	@Override
	public List<ServiceSource> getServiceSource() {
		List<FlowProject> projectList = getFlowProjects();
		if(projectList == null){
			return null;
		}
		ArrayList<ServiceSource> sources = new ArrayList<ServiceSource>();
		for(FlowProject p:projectList){
			Task task = p.getTask();
			if(task==null ||!(task instanceof FlowTask)){
				continue;
			}
			FlowTask flowTask = (FlowTask) task;
			SysSourceProvider provider = flowTask.getSourceProvider();
			if(provider!=null){
				List<ServiceSource> s=provider.getServiceSource();
				if(s!=null)
					sources.addAll(s);
			}
		}
		return sources;
	}


}
