// Stand-in of the virtualization manager's web service types: not the real product.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class ObjectContent {
   private final List<DynamicProperty> propSet = new ArrayList<>();

   public List<DynamicProperty> getPropSet() {
      return propSet;
   }
}
