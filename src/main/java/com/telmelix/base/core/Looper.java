/*
 * Per-thread message loop. prepare stores a Looper in a ThreadLocal, loop takes runnables from its
 * priority queue and runs them forever, and Handler feeds it from any thread through enqueue and
 * remove. All queue access is synchronized on the looper, and enqueue's notifyAll wakes next()
 * whenever a new message may have become the head. prepare must run once on a thread before loop.
 */
package com.telmelix.base.core;

import com.telmelix.base.Debug;

import java.util.Iterator;
import java.util.PriorityQueue;

/**
 * Message loop of one thread: runs posted runnables in time order, and in post order for the same
 * time.
 */
public class Looper {

    private static final ThreadLocal<Looper> sThreadLocal = new ThreadLocal<>();

    /**
     * Ordering key for the queue: earlier when goes first, and seq breaks ties so two posts for
     * the same millisecond run in post order.
     */
    private static class Message implements Comparable<Message> {
        Runnable runnable;
        long when;
        long seq;

        @Override
        public int compareTo(Message o) {
            if (when != o.when) {
                return when < o.when ? -1 : 1;
            }
            return Long.compare(seq, o.seq);
        }
    }

    private final PriorityQueue<Message> mQueue = new PriorityQueue<>();
    private long mSeq = 0;

    private Looper() {
    }

    /**
     * The calling thread's looper, or null when it has none.
     */
    public static Looper myLooper() {
        return sThreadLocal.get();
    }

    public static void prepare() {
        if (sThreadLocal.get() != null) {
            throw new IllegalStateException("Only one Looper may be created per thread");
        }
        sThreadLocal.set(new Looper());
    }

    /**
     * Runs the calling thread's messages; it does not return.
     */
    public static void loop() {
        Looper me = myLooper();
        if (me == null) {
            throw new IllegalStateException("No Looper; Looper.prepare() wasn't called on this thread.");
        }
        for (;;) {
            Runnable r = me.next();
            try {
                r.run();
            } catch (Throwable th) {
                // A throwing runnable is logged and the loop goes on with the next message.
                Debug.log.e("Looper", th.getMessage(), th);
            }
        }
    }

    private synchronized Runnable next() {
        for (;;) {
            Message m = mQueue.peek();
            long now = System.currentTimeMillis();
            // Interrupts are swallowed; the loop peeks the head again and waits again.
            try {
                if (m == null) {
                    // Empty queue: wait until enqueue notifies.
                    wait();
                } else if (m.when > now) {
                    // Head not due yet: sleep only until its time. A post that lands earlier wakes
                    // this sooner through notifyAll, and the head is peeked again.
                    wait(m.when - now);
                } else {
                    mQueue.poll();
                    return m.runnable;
                }
            } catch (InterruptedException ignore) {
            }
        }
    }

    synchronized void enqueue(Runnable runnable, long delayMillis) {
        long now = System.currentTimeMillis();
        Message m = new Message();
        m.runnable = runnable;
        // Due time in epoch milliseconds. A negative delay counts as zero, and a delay that would
        // pass Long.MAX_VALUE is capped there. Example: with now 1000 and delay 50, when is 1050.
        m.when = delayMillis > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + Math.max(0, delayMillis);
        // seq grows with each enqueue, so equal times keep post order.
        m.seq = mSeq++;
        mQueue.add(m);
        notifyAll();
    }

    synchronized void remove(Runnable runnable) {
        // Compares by identity and removes every pending post of the runnable. No notify is
        // needed: a waiter woken for a removed head peeks the new head and waits again.
        Iterator<Message> it = mQueue.iterator();
        while (it.hasNext()) {
            if (it.next().runnable == runnable) {
                it.remove();
            }
        }
    }
}
