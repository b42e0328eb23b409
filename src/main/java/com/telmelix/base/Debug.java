/*
 * Holds a debug flag read once from Sys and one shared ILog.ConsoleLog.
 */
package com.telmelix.base;

import com.telmelix.base.core.ILog;
import com.telmelix.base.sys.Sys;

public class Debug {
    public static final boolean isDebug = Sys.isDebug();
    public static final ILog log = new ILog.ConsoleLog();
}
