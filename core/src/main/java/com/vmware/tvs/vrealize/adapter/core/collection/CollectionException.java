package com.vmware.tvs.vrealize.adapter.core.collection;

/**
 * Thrown by a collector when a collection fails; the adapter marks its instance down with the message.
 */
public class CollectionException extends Exception {

    public CollectionException(String message) {
        super(message);
    }

    /**
     * The cause is kept so the underlying failure and its stack trace stay available to whoever
     * catches this.
     */
    public CollectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
