// Stand-in of the host's licence update: not the real product. It carries the licence keys the
// host holds for a solution (key to edition text).
package com.integrien.alive.common.adapter3;

import java.util.LinkedHashMap;
import java.util.Map;

public class LicenseUpdateParam {

   private final Map<String, String> licenseKeys;
   private final boolean licenseKeyChanged;

   public LicenseUpdateParam(Map<String, String> licenseKeys, boolean licenseKeyChanged) {
      this.licenseKeys = new LinkedHashMap<>(licenseKeys);
      this.licenseKeyChanged = licenseKeyChanged;
   }

   public Map<String, String> getLicenseKeys() {
      return licenseKeys;
   }

   public boolean hasLicenseKeyChanged() {
      return licenseKeyChanged;
   }

   /** This host has no edition of its own to hand over. */
   public String getVcopsEdition() {
      return null;
   }

   /** This host hands keys over only when it read them without error. */
   public String getErrorMsg() {
      return null;
   }

   @Override
   public String toString() {
      return "LicenseUpdateParam[" + licenseKeys.size() + " keys, changed=" + licenseKeyChanged + "]";
   }
}
