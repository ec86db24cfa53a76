// Stand-in of the host's Suite API model: not the real product.
package com.vmware.ops.api.model.auth;

public class AuthToken {

   private final String token;

   /**
    * Only the token is kept here; the real token answer also carries its validity and expiry.
    */
   public AuthToken(String token) {
      this.token = token;
   }

   public String getToken() {
      return token;
   }
}
