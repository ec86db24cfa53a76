// Stand-in of the host's resource group: not the real product.
package com.integrien.alive.common.adapter3.config;

public class ResourceGroupConfig {

   private final String name;

   public ResourceGroupConfig(String name) {
      this.name = name;
   }

   public String getName() {
      return name;
   }
}
