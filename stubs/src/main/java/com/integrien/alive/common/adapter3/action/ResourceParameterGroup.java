// Stand-in of the host's group of action parameters for one resource: not the real product.
package com.integrien.alive.common.adapter3.action;

import java.util.List;

public class ResourceParameterGroup {

   private final String resourceId;
   private final List<ParameterValue> parameterValues;

   public ResourceParameterGroup(String resourceId, List<ParameterValue> parameterValues) {
      this.resourceId = resourceId;
      this.parameterValues = parameterValues;
   }

   public List<ParameterValue> getParameterValues() {
      return parameterValues;
   }
}
