// Stand-in of the host's describe of a resource kind: not the real product.
package com.integrien.alive.common.adapter3.describe;

import java.util.ArrayList;
import java.util.List;

public class ResourceKindDescribe {

   private String key;
   private int nameKey;
   private boolean dynamic;
   private final List<ResourceIdentifierDescribe> resourceIdentifiers = new ArrayList<>();

   public String getKey() {
      return key;
   }

   public void setKey(String key) {
      this.key = key;
   }

   public void setNameKey(int nameKey) {
      this.nameKey = nameKey;
   }

   public void setDynamic(boolean dynamic) {
      this.dynamic = dynamic;
   }

   /** The live list of identifiers. */
   public List<ResourceIdentifierDescribe> getResourceIdentifiers() {
      return resourceIdentifiers;
   }
}
