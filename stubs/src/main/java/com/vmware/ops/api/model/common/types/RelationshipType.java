// Stand-in of the host's Suite API model: not the real product.
package com.vmware.ops.api.model.common.types;

public enum RelationshipType {
   PARENT, CHILD, ALL
}
