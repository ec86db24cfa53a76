// Stand-in of the host's licence checker: not the real product. The attributes of a checked licence.
package com.vmware.licensecheck;

import java.util.Calendar;

public class LicenseAttributes {
    private final String data;
    private final String licenseVersion;
    private final String licenseEdition;
    private final long count;
    private final Calendar expirationDate;

    public LicenseAttributes(String data, String licenseVersion, String licenseEdition, long count,
                             Calendar expirationDate) {
        this.data = data;
        this.licenseVersion = licenseVersion;
        this.licenseEdition = licenseEdition;
        this.count = count;
        this.expirationDate = expirationDate;
    }

    public String getData() {
        return data;
    }

    public String getLicenseVersion() {
        return licenseVersion;
    }

    public String getLicenseEdition() {
        return licenseEdition;
    }

    /** 0 or less for no limit. */
    public long getCount() {
        return count;
    }

    /** null for a permanent licence. */
    public Calendar getExpirationDate() {
        return expirationDate;
    }
}
