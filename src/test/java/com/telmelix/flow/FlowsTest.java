/*
 * Checks Flows, the singleton that init builds over a folder. It covers the settings kept in
 * config.db, the thread size it applies to the Sys main executor, and the flow projects it creates
 * and reloads from flow.json files. Each project binds a task by class name, reports status text
 * and exposes its own storge through Sys. Folders come from newDir under the Sys folder, and the
 * executor's thread size is reset after each test.
 */
package com.telmelix.flow;

import com.alibaba.fastjson.JSONObject;
import com.telmelix.TestSys;
import com.telmelix.base.core.PromiseMainExecutor;
import com.telmelix.base.storge.SqliteStorge;
import com.telmelix.base.sys.Sys;
import com.telmelix.base.sys.SysException;
import com.telmelix.flow.example.ExampleTask;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class FlowsTest {

    /**
     * Class name of the recording task, used as the taskClassName of projects.
     */
    static final String RECORDING = RecordingTask.class.getName();
    static PromiseMainExecutor main;

    @BeforeAll
    static void init() {
        main = TestSys.init().getMainExecutor();
    }

    /** Every Flows stays registered with Sys, so its folder must outlive the test. */
    static File newDir() throws IOException {
        return Files.createTempDirectory(Sys.get().getDir().toPath(), "flows").toFile();
    }

    @AfterEach
    void resetThreads() {
        // init changes the shared executor's thread size, so it is put back after each test to
        // keep tests from seeing each other's setting.
        main.setThreadSize(3);
    }

    @Test
    void initKeepsSettingsAcrossRestart() throws Exception {
        File dir = newDir();
        Flows.init(dir);
        Flows flows = Flows.get();
        assertTrue(new File(dir, "config.db").isFile());
        // With no saved MAX_THREAD_SIZE, init sets the main executor to 5 threads.
        assertEquals(5, main.getThreadSize());
        assertEquals("默认", flows.getConfig("unset", "默认"));
        assertTrue(flows.getOrCreateDir("work").isDirectory());
        assertSame(flows.getTaskService(), flows.getTaskService());

        flows.setConfig(Flows.Config.MAX_THREAD_SIZE, 4);
        // The later value wins: after a restart 2 is read back and applied to the executor.
        flows.setConfig(Flows.Config.MAX_THREAD_SIZE, 2);
        Flows.init(dir);
        assertNotSame(flows, Flows.get());
        assertEquals(2, (int) Flows.get().getConfig(Flows.Config.MAX_THREAD_SIZE, 5));
        assertEquals(2, main.getThreadSize());
    }

    @Test
    void createAndReloadKeepIdsUnique() throws Exception {
        File dir = newDir();
        Flows.init(dir);
        FlowProject a = Flows.get().create("a", RECORDING);
        // Ids start at 0 and rise by one per create, and a null task class is allowed.
        FlowProject b = Flows.get().create("b", null);
        assertEquals(0, a.getId());
        assertEquals(1, b.getId());
        // Each project is saved as flow.json in a folder named after it, holding name,
        // taskClassName and id.
        JSONObject json = JSONObject.parseObject(FileUtils.readFileToString(new File(dir, "a/flow.json"), "utf8"));
        assertEquals("a", json.getString("name"));
        assertEquals(RECORDING, json.getString("taskClassName"));
        assertEquals(0, json.getIntValue("id"));
        // Creating a second project with a name already in use fails with IOException.
        assertThrows(IOException.class, () -> Flows.get().create("a", RECORDING));

        Flows.init(dir);
        // the first create after a restart already goes on after the highest id
        assertEquals(2, Flows.get().create("c", null).getId());
        assertEquals("b", Flows.get().getFlowProject(1).getName());
        Flows.init(dir);
        List<String> names = new ArrayList<>();
        Flows.get().getFlowProjects().forEach(p -> names.add(p.getId() + p.getName()));
        // Sorting makes the check independent of the order in which getFlowProjects yields
        // projects.
        names.sort(null);
        assertEquals(List.of("0a", "1b", "2c"), names);
    }

    @Test
    void projectBindsTaskAndReportsStatus() throws Exception {
        File dir = newDir();
        Flows.init(dir);
        Flows flows = Flows.get();
        assertEquals("未绑定程序", flows.create("none", null).getStatusInfo());
        FlowProject bad = flows.create("bad", "com.telmelix.flow.NoSuchTask");
        // A class name that cannot be bound leaves no task, a failure status and empty running
        // info.
        assertNull(bad.getTask());
        assertEquals("绑定程序失败", bad.getStatusInfo());
        assertEquals("", bad.getRunningInfo());

        FlowProject project = flows.create("rec", RECORDING);
        RecordingTask task = (RecordingTask) project.getTask();
        // getTask returns the same instance each time, named after the project and rooted at its
        // folder.
        assertSame(task, project.getTask());
        assertEquals("rec", task.getName());
        assertEquals(project.getDir(), task.getTaskConfig().getRootFile());
        assertEquals("准备", project.getStatusInfo());
        assertEquals("", project.getRunningInfo());

        flows.getTaskService().startup(project.getFlowContext(), task);
        task.await("sleep", 1);
        assertEquals("休眠", project.getStatusInfo());
        // While asleep the running info reports zero running children.
        assertEquals("运行个数：0", project.getRunningInfo());
        task.shutdownAndWait();

        // the stop flushed the entries logged so far into the project's storge.db
        List<String> messages = new ArrayList<>();
        try (Connection c = project.getLocalStorge().createConnection();
             Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("SELECT message FROM projectLog")) {
            while (rs.next()) {
                messages.add(rs.getString(1));
            }
        }
        // The project logs its own start message as well as the task's "started" entry.
        assertTrue(messages.contains("开始执行任务：rec"), messages.toString());
        assertTrue(messages.contains("started"), messages.toString());
    }

    @Test
    void flowTaskSourcesAreFoundThroughSys() throws Exception {
        File dir = newDir();
        Flows.init(dir);
        FlowProject project = Flows.get().create("example", ExampleTask.class.getName());
        SqliteStorge storge = Sys.get().getLocalStorge("example");
        // The project's storge is registered under the project name and backed by storge.db in its
        // folder.
        assertEquals(new File(project.getDir(), "storge.db").getAbsoluteFile(), storge.getFile().getAbsoluteFile());
        assertThrows(SysException.class, () -> Sys.get().getLocalStorge("missing"));
    }

    @Test
    void mainStartsEveryProject() throws Exception {
        // main loads projects from the "flows" folder under the Sys folder, so one is written
        // there by hand.
        File flowsDir = TestSys.init().getOrCreateDir("flows");
        File projectDir = new File(flowsDir, "main");
        projectDir.mkdirs();
        FileUtils.writeStringToFile(new File(projectDir, "flow.json"),
                "{\"name\":\"main\",\"taskClassName\":\"" + RECORDING + "\",\"id\":7}", "utf8");

        String out = TestSys.captureOut(() -> Flows.main(new String[0]));
        // main prints each project as id, two spaces, name and two spaces.
        assertTrue(out.contains("7  main  "), out);
        // The id 7 from flow.json is kept, and main has already started the bound task.
        RecordingTask task = (RecordingTask) Flows.get().getFlowProject(7).getTask();
        task.await("startup", 1);
        assertTrue(task.isRunning());
        task.shutdownAndWait();
        task.await("shutdown", 1);
    }
}
