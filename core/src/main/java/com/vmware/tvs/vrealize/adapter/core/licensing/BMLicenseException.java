package com.vmware.tvs.vrealize.adapter.core.licensing;

/**
 * Thrown when a legacy license key is malformed, altered, read with another salt or does not
 * cover the product.
 */
public class BMLicenseException extends Exception {

    public BMLicenseException(String message) {
        super(message);
    }

    /**
     * Keeps the parsing error when a key's fields cannot be read.
     */
    public BMLicenseException(String message, Throwable cause) {
        super(message, cause);
    }
}
