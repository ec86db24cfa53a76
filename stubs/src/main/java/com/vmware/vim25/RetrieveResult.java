// Stand-in of the virtualization manager's web service types: not the real product.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class RetrieveResult {
   private final List<ObjectContent> objects = new ArrayList<>();

   public List<ObjectContent> getObjects() {
      return objects;
   }
}
