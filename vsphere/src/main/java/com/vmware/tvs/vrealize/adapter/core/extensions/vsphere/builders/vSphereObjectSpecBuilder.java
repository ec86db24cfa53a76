/*
 * Sets up an ObjectSpec in one chained expression: each method writes through the inherited setter
 * or list and returns this same instance, which is itself the spec.
 */
package com.vmware.tvs.vrealize.adapter.core.extensions.vsphere.builders;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.SelectionSpec;

import java.util.Arrays;

/**
 * Fluent ObjectSpec: the object collection starts from, and the traversals to follow from it.
 */
public class vSphereObjectSpecBuilder extends ObjectSpec {
   public vSphereObjectSpecBuilder obj(ManagedObjectReference obj) {
      this.setObj(obj);
      return this;
   }

   public vSphereObjectSpecBuilder skip(Boolean skip) {
      this.setSkip(skip);
      return this;
   }

   /**
    * Appends, so repeated calls add up, and a call with no arguments adds nothing.
    */
   public vSphereObjectSpecBuilder selectSet(SelectionSpec... selectionSpecs) {
      this.getSelectSet().addAll(Arrays.asList(selectionSpecs));
      return this;
   }
}
