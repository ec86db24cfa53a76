// Stand-in of the host's adapter logger factory: not the real product; loggers print to the console.
package com.vmware.vrops.logging;

import com.integrien.alive.common.adapter3.Logger;

public class AdapterLoggerFactory {

   public Logger getLogger(Class<?> clazz) {
      return new Logger(clazz.getSimpleName());
   }
}
