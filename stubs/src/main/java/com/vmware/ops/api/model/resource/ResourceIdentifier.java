// Stand-in of the host's Suite API model: not the real product.
package com.vmware.ops.api.model.resource;

public class ResourceIdentifier {

   private final String name;
   private final String value;
   private final boolean uniquelyIdentifying;

   public ResourceIdentifier(String name, String value, boolean uniquelyIdentifying) {
      this.name = name;
      this.value = value;
      this.uniquelyIdentifying = uniquelyIdentifying;
   }

   public String getName() {
      return name;
   }

   public String getValue() {
      return value;
   }

   public boolean isUniquelyIdentifying() {
      return uniquelyIdentifying;
   }
}
