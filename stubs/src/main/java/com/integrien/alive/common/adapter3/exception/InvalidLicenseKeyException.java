// Stand-in of the host's invalid licence key failure: not the real product.
package com.integrien.alive.common.adapter3.exception;

public class InvalidLicenseKeyException extends SolutionLicensingException {

   /** The caller names the key in its own messages; the message says what is wrong with it. */
   public InvalidLicenseKeyException(String licenseKey, String message) {
      super(message);
   }
}
