// Stand-in of the host's licensing failure: not the real product.
package com.integrien.alive.common.adapter3.exception;

public class SolutionLicensingException extends Exception {

   public SolutionLicensingException(String message) {
      super(message);
   }

   public SolutionLicensingException(String message, Throwable cause) {
      super(message, cause);
   }
}
