/*
 * Context backed by a Looper. It keeps the looper and a Handler on it, returns null or false for
 * every service and op query, and holds a replaceable ILog.
 */
package com.telmelix.base.core.impl;

import com.telmelix.base.core.Context;
import com.telmelix.base.core.Handler;
import com.telmelix.base.core.ILog;
import com.telmelix.base.core.Looper;
import com.telmelix.base.sys.Service;

import java.io.Serializable;

public class ContextImpl implements Context {

    public ContextImpl(Looper looper) {
        this.looper = looper;
        h = new Handler(looper);
    }

    /**
     * No services exist here, so callers get null for every name.
     */
    @Override
    public <S extends Service> S getService(String serviceName) {
        return null;
    }

    @Override
    public boolean surportOp(String url) {
        return false;
    }

    @Override
    public <T> T op(String url) {
        return null;
    }

    @Override
    public <T> T op(String url, Serializable data) {
        return null;
    }

    private Handler h;
    private Looper looper;

    @Override
    public Looper getLooper() {
        return looper;
    }


    /**
     * Starts as a ConsoleLog; after setLog, getLog returns the new instance.
     */
    private ILog mLog = new ILog.ConsoleLog();

    @Override
    public ILog getLog() {
        return mLog;
    }

    public void setLog(ILog log) {
        this.mLog = log;
    }
}
