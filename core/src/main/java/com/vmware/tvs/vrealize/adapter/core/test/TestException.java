package com.vmware.tvs.vrealize.adapter.core.test;

/**
 * Thrown by a tester when the connection test fails; its message is shown to the user.
 */
public class TestException extends Exception {

    /**
     * This is the only constructor, so every instance is made with a cause argument, which may
     * still be null.
     */
    public TestException(String message, Throwable cause) {
        super(message, cause);
    }
}
