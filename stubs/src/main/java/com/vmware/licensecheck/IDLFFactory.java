// Stand-in of the host's licence checker: not the real product. Where the checker finds licence files.
package com.vmware.licensecheck;

public interface IDLFFactory {
    String getLocation();
}
