// Stand-in of the virtualization manager's web service types: not the real product.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class GuestInfo {
   private final List<GuestNicInfo> net = new ArrayList<>();

   public List<GuestNicInfo> getNet() {
      return net;
   }
}
