// Stand-in of the host's resource identifier: not the real product.
package com.integrien.alive.common.adapter3.config;

public class ResourceIdentifierConfig {

   private final String key;
   private final String value;
   private final boolean partOfUniqueness;

   public ResourceIdentifierConfig(String key, String value, boolean partOfUniqueness) {
      this.key = key;
      this.value = value;
      this.partOfUniqueness = partOfUniqueness;
   }

   public String getKey() {
      return key;
   }

   public String getValue() {
      return value;
   }

   public boolean isPartOfUniqueness() {
      return partOfUniqueness;
   }

   @Override
   public String toString() {
      return key + "=" + value;
   }
}
