// Stand-in of the virtualization manager's web service types: not the real product.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class RetrieveResult {
   private final List<ObjectContent> objects = new ArrayList<>();
   // Set when more objects remain; the service answers it with the next page.
   private String token;

   public List<ObjectContent> getObjects() {
      return objects;
   }

   public String getToken() {
      return token;
   }

   /**
    * Package-private here; the setter of the real generated type is public.
    */
   void setToken(String token) {
      this.token = token;
   }
}
