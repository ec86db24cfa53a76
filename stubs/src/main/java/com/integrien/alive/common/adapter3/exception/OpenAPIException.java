// Stand-in of the host's open data importer failure: not the real product.
package com.integrien.alive.common.adapter3.exception;

public class OpenAPIException extends Exception {

   public OpenAPIException(String message) {
      super(message);
   }
}
