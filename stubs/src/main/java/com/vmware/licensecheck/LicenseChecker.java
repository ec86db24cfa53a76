// Stand-in of the host's licence checker: not the real product. It has no licence files and no way
// to check a serial against them, so it refuses every serial.
package com.vmware.licensecheck;

public class LicenseChecker {
    /** The error code of a serial that cannot be checked; never 4, so no attributes are offered. */
    private static final long CANNOT_CHECK = 1L;

    public LicenseAttributes checkSerial(String serial, IDLFFactory dlfFactory) throws DLFException {
        // Every serial is refused here, whereas the host's checker validates the serial against
        // its licence files.
        throw new DLFException(CANNOT_CHECK, "Licence files under [" + dlfFactory.getLocation()
                + "] cannot be checked here: this stand-in of the licence checker refuses every serial.");
    }
}
