// Stand-in of the host's action method call: not the real product.
package com.integrien.alive.common.adapter3.action;

import java.util.List;

public class MethodInstance {

   private final String key;
   private final String resourceKind;
   private final List<String> resourceIds;
   private final List<ParameterValue> parameterValues;
   private final List<ResourceParameterGroup> resourceParameterGroups;

   public MethodInstance(String key, String resourceKind, List<String> resourceIds,
                         List<ParameterValue> parameterValues, List<ResourceParameterGroup> resourceParameterGroups) {
      this.key = key;
      this.resourceKind = resourceKind;
      this.resourceIds = resourceIds;
      this.parameterValues = parameterValues;
      this.resourceParameterGroups = resourceParameterGroups;
   }

   public String getKey() {
      return key;
   }

   public List<ResourceParameterGroup> getResourceParameterGroups() {
      return resourceParameterGroups;
   }
}
