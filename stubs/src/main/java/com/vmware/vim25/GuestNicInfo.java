// Stand-in of the virtualization manager's web service types: not the real product.
package com.vmware.vim25;

public class GuestNicInfo {
   private final String macAddress;

   public GuestNicInfo(String macAddress) {
      this.macAddress = macAddress;
   }

   public String getMacAddress() {
      return macAddress;
   }
}
