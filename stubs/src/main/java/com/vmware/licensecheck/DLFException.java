// Stand-in of the host's licence checker: not the real product. A refused licence, with its error code.
package com.vmware.licensecheck;

public class DLFException extends Exception {
    private final long errorCode;

    public DLFException(long errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public long getErrorCode() {
        return errorCode;
    }

    /** The attributes the checker read before refusing: none here, since it reads no licence file. */
    public LicenseAttributes getLicenseAttributes() {
        return null;
    }
}
