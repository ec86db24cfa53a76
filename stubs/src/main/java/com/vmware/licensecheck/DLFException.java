// Stand-in of the host's licence checker: not the real product. A refused licence, with its error code.
package com.vmware.licensecheck;

public class DLFException extends Exception {
    private final long errorCode;
    private final LicenseAttributes licenseAttributes;

    public DLFException(long errorCode, String message) {
        this(errorCode, message, null);
    }

    public DLFException(long errorCode, String message, LicenseAttributes licenseAttributes) {
        super(message);
        this.errorCode = errorCode;
        this.licenseAttributes = licenseAttributes;
    }

    public long getErrorCode() {
        return errorCode;
    }

    /** The attributes the checker read before refusing, or null when it read none. */
    public LicenseAttributes getLicenseAttributes() {
        return licenseAttributes;
    }
}
