/*
 * Ties a PromiseGroup's end-of-promise and status events to one PromiseExecutorImpl. Each event is
 * posted to that executor's Handler: the end of a promise triggers checkAndDipose, and status
 * changes go out to the executor's listeners. Nothing is posted when the executor has no Handler.
 */
package com.telmelix.base.core.impl;

import com.telmelix.base.core.Context;
import com.telmelix.base.core.Handler;
import com.telmelix.base.core.Promise;
import com.telmelix.base.core.PromiseExecutor;

public class PromiseExecutorGroup extends PromiseGroup {

    private PromiseExecutorImpl executor;

    /**
     * Must be called before either callback fires, since both read executor without a null check.
     */
    void setPromiseExecutorImpl(PromiseExecutorImpl impl) {
        executor = impl;
    }

    private PromiseExecutorImpl getExecutor() {
        return executor;
    }



    @Override
    public void _onEndPromise(Promise promise) {
        // The parent's bookkeeping runs first and synchronously, before the dispose check is
        // posted.
        super._onEndPromise(promise);

        final Handler handler = executor.getHander();

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    executor.checkAndDipose();
                }
            });
        }
    }

    @Override
    public void onStatusChanged(final Promise promise,final Promise.Status oldStatus,final Promise.Status newStatus) {

        Handler handler = executor.getHander();

        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The executor may be disposed between the post and the run; listeners are then
                // skipped.
                if(executor.isDispose()){
                    return;
                }

                PromiseExecutor.PromiseListener[] listeners = executor.getListenrs();
                if (listeners == null || listeners.length <= 0) {
                    return;
                }
                for (PromiseExecutor.PromiseListener listener : listeners) {
                    // A throwing listener is logged through the promise's Context under
                    // PromiseExecutorImpl.TAG and does not stop the remaining listeners; without a
                    // Context the exception is dropped.
                    try {
                        listener.onStatusChanged(promise, oldStatus, newStatus);
                    } catch (Exception ex) {
                        Context context = promise.getContext();
                        if (context != null) {
                            context.getLog().e(PromiseExecutorImpl.TAG,ex.getMessage(),ex);
                        }
                    }
                }
            }
        });
    }
}
