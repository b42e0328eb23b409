/*
 * Holds the root directory given to a task; it is only stored and returned.
 */
package com.telmelix.base.sys.task;

import java.io.File;

public class TaskConfig {
    private File rootFile;
    public TaskConfig(File rootFile){
        this.rootFile = rootFile;
    }

    public File getRootFile() {
        return rootFile;
    }
}
