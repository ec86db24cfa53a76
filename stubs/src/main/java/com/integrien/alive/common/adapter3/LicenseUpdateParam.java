// Stand-in of the host's licence update: not the real product. It carries the licence keys the
// host holds for a solution (key to edition text).
package com.integrien.alive.common.adapter3;

import java.util.LinkedHashMap;
import java.util.Map;

public class LicenseUpdateParam {

   private final Map<String, String> licenseKeys;
   private final boolean licenseKeyChanged;
   private String vcopsEdition;
   private String errorMsg;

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

   public String getVcopsEdition() {
      return vcopsEdition;
   }

   public void setVcopsEdition(String vcopsEdition) {
      this.vcopsEdition = vcopsEdition;
   }

   public String getErrorMsg() {
      return errorMsg;
   }

   public void setErrorMsg(String errorMsg) {
      this.errorMsg = errorMsg;
   }

   @Override
   public String toString() {
      return "LicenseUpdateParam[" + licenseKeys.size() + " keys, changed=" + licenseKeyChanged + "]";
   }
}
