/*
 * Adapters that let one doPromise(promise, emitter) call reach a Job, Success, Error or Complete
 * callback, each given promise.data. Only JobFunc passes the emitter on; the other three ignore
 * it. JobFunc also keeps a timeout value beside its job.
 */
package com.telmelix.base.core.impl;

import com.telmelix.base.core.Promise;

abstract class RunFunc
{
    abstract void doPromise(PromiseImpl promise, PromiseEmitter emitter);

    static class JobFunc extends RunFunc
    {
        Promise.Job job;
        long timeout;

        JobFunc(Promise.Job job, long timeOut)
        {
            this.job = job;
            this.timeout = timeOut;
        }

        @Override
        void doPromise(PromiseImpl promise, PromiseEmitter emitter)
        {
            // The job gets the emitter, so it can settle the promise itself.
            job.doJob(promise, emitter, promise.data);
        }
    }


    static class SuccessFunc extends RunFunc
    {
        Promise.Success job;

        SuccessFunc(Promise.Success job)
        {
            this.job = job;
        }

        @Override
        void doPromise(PromiseImpl promise,PromiseEmitter emitter)
        {
            // Success, error and complete callbacks get only the promise and its data and cannot
            // settle the emitter.
            job.doSuccess(promise, promise.data);
        }
    }

    static class ErrorFunc extends RunFunc
    {
        Promise.Error job;

        ErrorFunc(Promise.Error job)
        {
            this.job = job;
        }

        @Override
        void doPromise(PromiseImpl promise,PromiseEmitter emitter)
        {
            job.doError(promise, promise.data);
        }
    }

    static class CompleteFunc extends RunFunc
    {
        Promise.Complete job;

        CompleteFunc(Promise.Complete job)
        {
            this.job = job;
        }

        @Override
        void doPromise(PromiseImpl promise,PromiseEmitter emitter)
        {
            job.doComplete(promise, promise.data);
        }
    }
}
