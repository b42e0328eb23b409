/*
 * One step of a promise chain as PromiseThead runs it: doPromise calls the job with the emitter
 * and promise.data, then the runnable, skipping whichever is null.
 */
package com.telmelix.base.core.impl;

import com.telmelix.base.core.Promise;

public class ThenFunc

{
    Promise.Job job = null;

    /**
     * Null means the worker accepts the promise's data itself once doPromise returns; a value
     * makes the worker start the emitter's timeout before the call.
     */
    Long timeout = null;

    Runnable runnable = null;

    void doPromise(PromiseImpl promise, Promise.Emitter emitter)
    {
        if (job != null)
        {
            job.doJob(promise, emitter, promise.data);
        }
        if (runnable != null)
        {
            runnable.run();
        }
    }
}
