// Stand-in of the host's describe of the names of a resource kind: not the real product.
package com.integrien.alive.common.adapter3.describe;

import java.util.ArrayList;
import java.util.List;

public class MultiLanguageDescriptionsDescribe {

   private final List<NameDescribe> names = new ArrayList<>();

   public void addName(NameDescribe name) {
      names.add(name);
   }
}
