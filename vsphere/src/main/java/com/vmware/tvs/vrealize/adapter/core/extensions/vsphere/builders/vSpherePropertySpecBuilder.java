/*
 * Chained setters for a PropertySpec that return this same instance, so the builder is itself the
 * spec handed on.
 */
package com.vmware.tvs.vrealize.adapter.core.extensions.vsphere.builders;

import com.vmware.vim25.PropertySpec;

import java.util.Arrays;

/**
 * Fluent PropertySpec: which properties to collect from objects of one type.
 */
public class vSpherePropertySpecBuilder extends PropertySpec {
   public vSpherePropertySpecBuilder all(Boolean all) {
      this.setAll(all);
      return this;
   }

   public vSpherePropertySpecBuilder type(String type) {
      this.setType(type);
      return this;
   }

   /**
    * Appends to the path list, so repeated calls add up rather than replace.
    */
   public vSpherePropertySpecBuilder pathSet(String... paths) {
      this.getPathSet().addAll(Arrays.asList(paths));
      return this;
   }
}
