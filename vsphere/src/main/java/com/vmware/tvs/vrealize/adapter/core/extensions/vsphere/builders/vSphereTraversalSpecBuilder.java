/*
 * Chained setters for a TraversalSpec that return this same instance; name writes to the inherited
 * SelectionSpec field and the other three write to TraversalSpec's own fields.
 */
package com.vmware.tvs.vrealize.adapter.core.extensions.vsphere.builders;

import com.vmware.vim25.TraversalSpec;

/**
 * Fluent TraversalSpec: follows the named property path from objects of one type.
 */
public class vSphereTraversalSpecBuilder extends TraversalSpec {
   public vSphereTraversalSpecBuilder name(String name) {
      this.setName(name);
      return this;
   }

   public vSphereTraversalSpecBuilder path(String path) {
      this.setPath(path);
      return this;
   }

   public vSphereTraversalSpecBuilder skip(Boolean skip) {
      this.setSkip(skip);
      return this;
   }

   public vSphereTraversalSpecBuilder type(String type) {
      this.setType(type);
      return this;
   }
}
