// Stand-in of the host's licence checker: not the real product. Names the directory of licence files.
package com.vmware.licensecheck;

public class DLFPathFactory implements IDLFFactory {
    private final String path;

    public DLFPathFactory(String path, String variant, String productFamily) {
        this.path = path;
    }

    @Override
    public String getLocation() {
        return path;
    }
}
