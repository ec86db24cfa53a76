// Stand-in of the host's credential decryption: not the real product. It holds no keys, so it cannot
// decrypt anything here and says so.
package com.integrien.alive.common.security;

public class Crypt {

   private static final Crypt DEFAULT = new Crypt();

   public static Crypt getDefaultCrypt() {
      return DEFAULT;
   }

   public String decrypt(String encrypted) {
      // Every call throws here, whereas the host's own class decrypts the value with the host's
      // keys.
      throw new UnsupportedOperationException("The host's encryption keys are not available here: cannot decrypt a value");
   }
}
