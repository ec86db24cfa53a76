// Stand-in of the virtualization manager's web service types: not the real product.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class HostNetworkInfo {
   private final List<PhysicalNic> pnic = new ArrayList<>();

   public List<PhysicalNic> getPnic() {
      return pnic;
   }
}
