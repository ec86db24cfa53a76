// Stand-in of the virtualization manager's web service types: not the real product.
package com.vmware.vim25;

public class PhysicalNic {
   private final String mac;

   public PhysicalNic(String mac) {
      this.mac = mac;
   }

   public String getMac() {
      return mac;
   }
}
