/*
 * Context with no looper. Every service, op and looper query returns null or false. Only getLog
 * returns an object: a ConsoleLog created per instance.
 */
package com.telmelix.base.core.impl;

import com.telmelix.base.core.Context;
import com.telmelix.base.core.ILog;
import com.telmelix.base.core.Looper;
import com.telmelix.base.sys.Service;

import java.io.Serializable;

public class PromiseContext implements Context {

    @Override
    public ILog getLog() {
        return iLog;
    }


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

    /**
     * Returns null, so code that needs a Looper cannot take it from this context.
     */
    @Override
    public Looper getLooper() {
        return null;
    }

    /**
     * Console log, as in ContextImpl.
     */
    private ILog iLog = new ILog.ConsoleLog();


}
