// Stand-in of the host's pair type: not the real product.
package com.integrien.alive.common.util;

public class Pair<A, B> {

   private final A first;
   private final B second;

   public Pair(A first, B second) {
      this.first = first;
      this.second = second;
   }

   public A getfirst() {
      return first;
   }

   public B getsecond() {
      return second;
   }
}
