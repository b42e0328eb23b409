/*
 * Runtime exception carrying a Type that classes a promise failure as normal, system, timeout or
 * cancel. PromiseEmitter.reject interrupts the promise's thread for Cancel and TIME_OUT.
 */
package com.telmelix.base.core;

public class PromiseError extends RuntimeException {
    public enum Type {
        NOTMAL, SYSYTEM, TIME_OUT, Cancel
    }

    private final Type type;

    /**
     * No message is set, so getMessage returns null; the type defaults to NOTMAL.
     */
    public PromiseError() {
        this.type = Type.NOTMAL;
    }

    /**
     * The message is the given type's name.
     */
    public PromiseError(Type type) {
        super(type.toString());
        this.type = type;
    }

    public PromiseError(Type type, String detailMessage) {
        super(detailMessage);
        this.type = type;
    }

    public PromiseError(Type type, String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    /**
     * Shows only the type; the message and cause are left out.
     */
    @Override
    public String toString() {
        return "PromiseError{" +
                "type=" + type +
                '}';
    }
}
