// Stand-in of the virtualization manager's web service types: not the real product.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class PropertyFilterSpec {
   private final List<PropertySpec> propSet = new ArrayList<>();
   private final List<ObjectSpec> objectSet = new ArrayList<>();

   public List<PropertySpec> getPropSet() {
      return propSet;
   }

   public List<ObjectSpec> getObjectSet() {
      return objectSet;
   }
}
