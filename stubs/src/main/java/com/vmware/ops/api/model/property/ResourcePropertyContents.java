// Stand-in of the host's Suite API model: not the real product.
package com.vmware.ops.api.model.property;

import java.util.List;
import java.util.UUID;

public class ResourcePropertyContents {

   private final UUID resourceId;
   private final PropertyContents properties;

   public ResourcePropertyContents(UUID resourceId, PropertyContents properties) {
      this.resourceId = resourceId;
      this.properties = properties;
   }

   public PropertyContents getProperties() {
      return properties;
   }

   public static class PropertyContents {

      private final List<PropertyContent> propertyContents;

      public PropertyContents(List<PropertyContent> propertyContents) {
         this.propertyContents = propertyContents;
      }

      public List<PropertyContent> getPropertyContents() {
         return propertyContents;
      }
   }

   public static class ResourcesPropertyContents {

      private final List<ResourcePropertyContents> values;

      public ResourcesPropertyContents(List<ResourcePropertyContents> values) {
         this.values = values;
      }

      public List<ResourcePropertyContents> getValues() {
         return values;
      }
   }
}
