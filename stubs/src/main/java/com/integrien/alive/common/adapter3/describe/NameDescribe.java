// Stand-in of the host's describe of a localized name: not the real product.
package com.integrien.alive.common.adapter3.describe;

public class NameDescribe {

   private final String key;
   private final String name;
   private final int nameKey;

   public NameDescribe(String key, String name, int nameKey) {
      this.key = key;
      this.name = name;
      this.nameKey = nameKey;
   }
}
