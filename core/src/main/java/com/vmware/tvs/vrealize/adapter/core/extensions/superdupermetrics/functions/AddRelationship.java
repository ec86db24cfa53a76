/*
 * Links parent and child resources in both directions. Each argument may evaluate to one resource
 * or to a collection of them; eval turns both into collections and then connects every parent to
 * every child, so the result is a full cross product of links.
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

public class AddRelationship extends FunctionBase {

  private Functor parent;
  private Functor children;


  public AddRelationship(AdapterLoggerFactory loggerFactory, RuntimeEnvironment environment, List<Functor> arguments) {
    logger = loggerFactory.getLogger(AddRelationship.class);
    runtimeEnvironment = environment;

    if (arguments.size() == 2) {
      parent = arguments.get(0);
      children = arguments.get(1);
      validate(parent.yields(), children.yields());
    }

  }

  /**
   * The four signatures cover each mix of single resource and array on either side.
   */
  public static ArrayList<String> expects() {
    ArrayList<String> ret = new ArrayList<String>();
    ret.add("Resource,Resource");
    ret.add("Resource,Array[Resource]");
    ret.add("Array[Resource],Resource");
    ret.add("Array[Resource],Array[Resource]");
    return ret;
  }

  public static String name() {
    return "addRelationship";
  }

  public String yields() {
    return "NULL";
  }

  public Object eval() {
    Object parentEval = parent.eval();
    Object childrenEval = children.eval();

    Collection<Resource> parents;
    Collection<Resource> children;

    // A lone Resource is wrapped in a one-element set so the nested loops below handle both shapes
    // the same way.
    if (parentEval instanceof Resource) {
      parents = new HashSet<Resource>();
      parents.add((Resource) parentEval);
    } else {
      parents = (Collection<Resource>) parentEval;
    }

    if (childrenEval instanceof Resource) {
      children = new HashSet<Resource>();
      children.add((Resource) childrenEval);
    } else {
      children = (Collection<Resource>) childrenEval;
    }

    for (Resource parent : parents) {
      for (Resource child : children) {
        logger.debug("Adding relationship:" + parent.getResourceName() + " parentOf " + child.getResourceName());
        // Both sides are updated so the link can be walked from either end; for example, 2 parents
        // and 3 children give 6 addChild calls and 6 addParent calls.
        parent.addChild(child);
        child.addParent(parent);
      }
    }
    return null;
  }
}
