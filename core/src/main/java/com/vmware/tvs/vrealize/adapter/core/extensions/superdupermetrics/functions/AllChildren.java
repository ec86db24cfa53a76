/*
 * Collects every descendant of one resource or of a collection of resources, optionally keeping
 * only those whose resource kind matches a given string. eval turns the input into a collection,
 * walks each resource's child links through getAllChildren, filters by kind, and merges the
 * results into one set, so a descendant shared by several inputs appears once.
 */
package com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.functions;

import com.vmware.tvs.vrealize.adapter.core.data.Resource;
import com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.Functor;
import com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.RuntimeEnvironment;
import com.vmware.vrops.logging.AdapterLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

public class AllChildren extends FunctionBase {

  private Functor resource;

  private Functor childrenResourceKind;

  public AllChildren(AdapterLoggerFactory loggerFactory, RuntimeEnvironment environment, List<Functor> arguments) {
    logger = loggerFactory.getLogger(AllChildren.class);
    runtimeEnvironment = environment;

    if (arguments.size() == 1) {
      resource = arguments.get(0);
      // With one argument the kind filter stays null, which eval treats as "keep every
      // descendant".
      childrenResourceKind = null;
      validate(resource.yields());
    }

    if (arguments.size() == 2) {
      resource = arguments.get(0);
      childrenResourceKind = arguments.get(1);
      validate(resource.yields(), childrenResourceKind.yields());
    }
  }

  public static ArrayList<String> expects() {
    ArrayList<String> ret = new ArrayList<String>();
    ret.add("Resource");
    ret.add("Resource,String");
    ret.add("Array[Resource]");
    ret.add("Array[Resource],String");
    return ret;
  }

  public static String name() {
    return "allChildren";
  }

  public String yields() {
    return "Array[Resource]";
  }

  public Collection<Resource> eval() {
    Object resourceEval = resource.eval();

    Collection<Resource> resources;

    if (resourceEval instanceof Resource) {
      resources = new HashSet<Resource>();
      resources.add((Resource) resourceEval);
    } else {
      resources = (Collection<Resource>) resourceEval;
    }

    String allowedResourceKind = null;

    if (childrenResourceKind != null) {
      allowedResourceKind = (String) childrenResourceKind.eval();
    }

    HashSet<Resource> children = new HashSet<Resource>();

    for (Resource resourceInfo : resources) {
      logger.debug("Finding all children for resource " + resourceInfo.getResourceName());
      for (Resource child : getAllChildren(resourceInfo)) {
        if (allowedResourceKind != null) {
          // The kind comparison ignores case: with the filter "virtualmachine", a child of kind
          // "VirtualMachine" is kept.
          if (!child.getResourceKind().equalsIgnoreCase(allowedResourceKind)) {
            logger.debug("Discarding child: " + child.getResourceKey());
            continue;
          }
        }
        children.add(child);
        logger.debug("Adding child to collection: " + child.getResourceKey());

      }
    }


    logger.debug("Returned " + children.size() + " children of kind " + allowedResourceKind);

    return children;
  }

  /**
   * Iterative depth-first walk over child links using an explicit stack. A node is pushed only
   * when it is first added to the set, so each resource is expanded once and a cycle in the graph
   * ends instead of looping forever. The start resource is included only if some path of child
   * links leads back to it. Example: with links A→B, B→C and C→A, starting at A gives {B, C, A}.
   */
  private Set<Resource> getAllChildren(Resource resourceInfo) {
    Set<Resource> children = new HashSet<Resource>();
    Stack<Resource> fringe = new Stack<Resource>();

    for (Resource child : resourceInfo.getChildren()) {
      children.add(child);
      fringe.add(child);
    }

    while (fringe.size() > 0) {
      for (Resource r : fringe.pop().getChildren()) {
        if (!children.contains(r)) {
          children.add(r);
          fringe.add(r);
        }
      }
    }
    return children;
  }
}
