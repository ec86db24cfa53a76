package com.vmware.tvs.vrealize.adapter.core.extensions.vsphere.builders;

import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;

import java.util.Arrays;

/**
 * Fluent PropertyFilterSpec: the builder is itself the spec, so it goes straight into a filter spec array.
 */
public class vSpherePropertyFilterSpecBuilder extends PropertyFilterSpec {
   /**
    * Both setters append rather than replace, so repeated calls accumulate specs.
    */
   public vSpherePropertyFilterSpecBuilder propSet(PropertySpec... propertySpecs) {
      this.getPropSet().addAll(Arrays.asList(propertySpecs));
      return this;
   }

   public vSpherePropertyFilterSpecBuilder objectSet(ObjectSpec... objectSpecs) {
      this.getObjectSet().addAll(Arrays.asList(objectSpecs));
      return this;
   }
}
