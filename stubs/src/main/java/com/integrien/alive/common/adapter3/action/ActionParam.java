// Stand-in of the host's action request: not the real product.
package com.integrien.alive.common.adapter3.action;

import com.integrien.alive.common.adapter3.config.AdapterConfig;

public class ActionParam {

   private final String actionId;
   private final MethodInstance methodInstance;
   private final boolean synchronous;
   private final AdapterConfig adapterConfig;
   private final boolean retry;

   public ActionParam(String actionId, MethodInstance methodInstance, boolean synchronous,
                      AdapterConfig adapterConfig, boolean retry) {
      this.actionId = actionId;
      this.methodInstance = methodInstance;
      this.synchronous = synchronous;
      this.adapterConfig = adapterConfig;
      this.retry = retry;
   }

   public MethodInstance getMethodInstance() {
      return methodInstance;
   }
}
