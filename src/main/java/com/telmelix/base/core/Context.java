/*
 * Context contract for service lookup, URL ops, the looper and the log; build wraps a Looper in a
 * ContextImpl.
 */
package com.telmelix.base.core;

import com.telmelix.base.core.impl.ContextImpl;
import com.telmelix.base.sys.Service;

import java.io.Serializable;

public interface Context {

    <S extends Service> S getService(String serviceName);

    boolean surportOp(String url);

    <T> T op(String url);

    <T> T op(String url, Serializable data);

    Looper getLooper();

    ILog getLog();

    /**
     * The looper is also handed to a new Handler inside ContextImpl.
     */
    static Context build(Looper looper) {
        return new ContextImpl(looper);
    }

}
