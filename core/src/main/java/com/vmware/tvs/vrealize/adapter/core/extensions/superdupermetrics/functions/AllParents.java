/*
 * Collects every ancestor of one resource or of a collection of resources, optionally keeping only
 * ancestors whose resource kind equals a given string, ignoring case. eval turns the input into a
 * collection, walks the parent links of each resource through getAllParents, applies the kind
 * filter and merges everything into one set, so a shared ancestor appears once.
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

public class AllParents extends FunctionBase {

  private Functor resource;

  private Functor parentResourceKind;

  public AllParents(AdapterLoggerFactory loggerFactory, RuntimeEnvironment environment, List<Functor> arguments) {
    logger = loggerFactory.getLogger(AllParents.class);
    runtimeEnvironment = environment;

    if (arguments.size() == 1) {
      resource = arguments.get(0);
      // With one argument there is no kind filter, and eval then keeps every ancestor.
      parentResourceKind = null;
      validate(resource.yields());
    }

    if (arguments.size() == 2) {
      resource = arguments.get(0);
      parentResourceKind = arguments.get(1);
      validate(resource.yields(), parentResourceKind.yields());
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
    return "allParents";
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

    if (parentResourceKind != null) {
      allowedResourceKind = (String) parentResourceKind.eval();
    }

    // A set is used so an ancestor reached from several input resources is returned once; for
    // example, two inputs that share parent P yield P a single time.
    HashSet<Resource> parents = new HashSet<Resource>();

    for (Resource resourceInfo : resources) {
      logger.debug("Finding all parents for resource " + resourceInfo.getResourceName());
      Set<Resource> allParents = getAllParents(resourceInfo);
      for (Resource parent : allParents) {
        if (allowedResourceKind != null) {
          if (!parent.getResourceKind().equalsIgnoreCase(allowedResourceKind)) {
            logger.debug("Discarding parent: " + parent.getResourceKey());
            continue;
          }
        }

        parents.add(parent);
        logger.debug("Adding parent to collection: " + parent.getResourceKey());
      }
    }

    logger.debug("Returned " + parents.size() + " parents of kind " + allowedResourceKind);

    return parents;
  }

  /**
   * Depth-first walk up the parent links using an explicit stack. Each resource enters the stack
   * only when it is first added to the result, so it is expanded at most once and a cycle of
   * parent links ends. The start resource appears in the result only if a chain of parent links
   * returns to it. Example: if X's parent is Y and Y's parent is Z, starting at X gives {Y, Z}.
   */
  private Set<Resource> getAllParents(Resource resourceInfo) {
    Set<Resource> parents = new HashSet<Resource>();
    Stack<Resource> fringe = new Stack<Resource>();

    for (Resource parent : resourceInfo.getParents()) {
      parents.add(parent);
      fringe.add(parent);
    }

    while (fringe.size() > 0) {
      for (Resource r : fringe.pop().getParents()) {
        if (!parents.contains(r)) {
          parents.add(r);
          fringe.add(r);
        }
      }
    }
    return parents;
  }
}
