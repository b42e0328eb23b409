/*
 * Logging interface that takes a tag on each call, with an optional throwable on warnings and
 * errors, and newSubLog for a derived log. ConsoleLog is the console implementation: every method
 * funnels into print with a one-letter level.
 */
package com.telmelix.base.core;

import java.io.PrintStream;

/**
 * Tagged log.
 */
public interface ILog {

    void v(String tag, String msg);

    void d(String tag, String msg);

    void i(String tag, String msg);

    void w(String tag, String msg);

    void e(String tag, String msg);

    void w(String tag, String msg, Throwable t);

    void e(String tag, String msg, Throwable t);

    ILog newSubLog(String tag, String msg);

    /**
     * Writes each call as one line to standard output, followed by the stack trace of a throwable.
     */
    class ConsoleLog implements ILog {

        private static void print(String level, String tag, String msg, Throwable t) {
            PrintStream out = System.out;
            // Locking System.out keeps a message line and its stack trace together when several
            // threads log through this class at once.
            synchronized (out) {
                // Example: level W, tag Net and message slow give the line W/Net: slow.
                out.println(level + "/" + tag + ": " + msg);
                if (t != null) {
                    t.printStackTrace(out);
                }
            }
        }

        @Override
        public void v(String tag, String msg) {
            print("V", tag, msg, null);
        }

        @Override
        public void d(String tag, String msg) {
            print("D", tag, msg, null);
        }

        @Override
        public void i(String tag, String msg) {
            print("I", tag, msg, null);
        }

        @Override
        public void w(String tag, String msg) {
            print("W", tag, msg, null);
        }

        @Override
        public void e(String tag, String msg) {
            print("E", tag, msg, null);
        }

        @Override
        public void w(String tag, String msg, Throwable t) {
            print("W", tag, msg, t);
        }

        @Override
        public void e(String tag, String msg, Throwable t) {
            print("E", tag, msg, t);
        }

        /**
         * Prints msg once at info level under tag, then returns a fresh ConsoleLog that keeps no
         * tag, so later calls on it must pass their own.
         */
        @Override
        public ILog newSubLog(String tag, String msg) {
            print("I", tag, msg, null);
            return new ConsoleLog();
        }
    }
}
