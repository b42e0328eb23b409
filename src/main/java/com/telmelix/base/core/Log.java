/*
 * Tagged logging facade over ILog. DefaultLog stores a tag and an ILog and forwards each level
 * call to ILog's tag-first variant, so every message carries the tag. Sub-logs are derived through
 * the backing ILog.
 */
package com.telmelix.base.core;

public interface Log {

    public void v(String msg);

    public void d(String msg);

    public void i(String msg);

    public void w(String msg);

    public void e(String msg);

    public void w(String msg, Throwable t);

    public void e(String msg, Throwable t);

    public Log newSubLog(String tag);

    static class DefaultLog implements Log {

        String tag;
        ILog log;

        public DefaultLog(String tag, ILog log) {
            this.tag = tag;
            this.log = log;
        }

        @Override
        public void v(String msg) {
            log.v(tag, msg);
        }

        @Override
        public void d(String msg) {
            log.d(tag, msg);
        }

        @Override
        public void i(String msg) {
            log.i(tag, msg);
        }

        @Override
        public void w(String msg) {
            log.w(tag, msg);
        }

        @Override
        public void e(String msg) {
            log.e(tag, msg);
        }

        @Override
        public void w(String msg, Throwable t) {
            log.w(tag, msg, t);
        }

        @Override
        public void e(String msg, Throwable t) {
            log.e(tag, msg, t);
        }

        /**
         * The returned DefaultLog keeps this.tag as its own tag; the new tag is passed only to
         * ILog.newSubLog along with the parent tag.
         */
        @Override
        public Log newSubLog(String tag) {
            ILog ilog = log.newSubLog(this.tag, tag);
            return new DefaultLog(this.tag, ilog);
        }
    }

}
