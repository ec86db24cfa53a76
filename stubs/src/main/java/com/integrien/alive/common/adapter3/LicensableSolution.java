// Stand-in of the host's licensable-solution contract: not the real product.
package com.integrien.alive.common.adapter3;

import com.integrien.alive.common.adapter3.describe.SolutionLicense;
import com.integrien.alive.common.adapter3.exception.SolutionLicensingException;

/** An adapter whose solution takes licence keys: the host has them decoded and applied. */
public interface LicensableSolution {

   SolutionLicense decodeLicenseKey(String licenseKey) throws SolutionLicensingException;

   boolean updateLicense(LicenseUpdateParam licenseUpdateParam) throws SolutionLicensingException;
}
