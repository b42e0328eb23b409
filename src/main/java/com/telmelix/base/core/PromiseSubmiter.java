/*
 * Submission contract for promises and runnables, with static factories that pick the concrete
 * main executor and executor.
 */
package com.telmelix.base.core;

import com.telmelix.base.core.impl.ContextImpl;
import com.telmelix.base.core.impl.PromiseContext;
import com.telmelix.base.core.impl.PromiseExecutorImpl;
import com.telmelix.base.core.impl.PromiseMainExecutorImpl;

public interface PromiseSubmiter {

    public void submit(Promise promise);

    public void submit(Promise promise, boolean flagRootOnly);

    public Promise submit(Runnable runnable);

    /**
     * Casts the Context to ContextImpl, so any other Context, such as PromiseContext, makes this
     * throw ClassCastException.
     */
    static PromiseMainExecutor build(Context context) {
        return new PromiseMainExecutorImpl((ContextImpl) context);
    }

    /**
     * Delegates creation to PromiseExecutorImpl.Factory.
     */
    static PromiseExecutor build(PromiseContext promiseContext, PromiseSubmiter mainPromiseExecutor) {
        return PromiseExecutorImpl.Factory.create(promiseContext, mainPromiseExecutor);
    }
}
