// Stand-in of the host's invalid licence key failure: not the real product.
package com.integrien.alive.common.adapter3.exception;

public class InvalidLicenseKeyException extends SolutionLicensingException {

   private final String licenseKey;

   public InvalidLicenseKeyException(String licenseKey, String message) {
      super(message);
      this.licenseKey = licenseKey;
   }

   public String getLicenseKey() {
      return licenseKey;
   }
}
