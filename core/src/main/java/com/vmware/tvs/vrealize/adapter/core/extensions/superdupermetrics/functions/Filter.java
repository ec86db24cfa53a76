/*
 * Keeps the resources, from a single resource or from a collection, for which a Boolean condition
 * holds. For each candidate it binds the given variable name to that resource in the runtime
 * environment, evaluates the condition and then unbinds the name, so the condition can refer to
 * the current resource through the variable. Matches are gathered in a set.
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

public class Filter extends FunctionBase {
  private Functor resources;
  private Functor variable;
  private String variableName;
  private Functor condition;

  public Filter(AdapterLoggerFactory loggerFactory, RuntimeEnvironment environment, List<Functor> arguments) {
    logger = loggerFactory.getLogger(Filter.class);
    runtimeEnvironment = environment;

    if (arguments.size() == 3) {
      resources = arguments.get(0);
      variable = arguments.get(1);
      condition = arguments.get(2);

      validate(resources.yields(), variable.yields(), condition.yields());

      // The variable name is evaluated once, here at construction, so every eval binds the same
      // name.
      variableName = (String) variable.eval();

    }
  }

  public static ArrayList<String> expects() {
    ArrayList<String> ret = new ArrayList<String>();
    ret.add("Array[Resource],VariableName,Boolean");
    ret.add("Resource,VariableName,Boolean");
    return ret;
  }

  public static String name() {
    return "filter";
  }

  public String yields() {
    return "Array[Resource]";
  }

  public Object eval() {
    Object r = resources.eval();
    HashSet<Resource> filteredResources = new HashSet<Resource>();
    if (r instanceof Collection) {
      Collection<Resource> resources = (Collection<Resource>) r;

      for (Resource resource : resources) {
        // The resource is wrapped by constantResource before it is bound. The binding is unset
        // after each test, so none remains once filtering ends.
        runtimeEnvironment.setVariable(variableName, runtimeEnvironment.constantResource(resource));

        if ((Boolean) condition.eval()) {
          filteredResources.add(resource);
        }

        runtimeEnvironment.unSetVariable(variableName);
      }

    } else if (r instanceof Resource) {
      runtimeEnvironment.setVariable(variableName, runtimeEnvironment.constantResource((Resource) r));

      if ((Boolean) condition.eval()) {
        filteredResources.add((Resource) r);
      }
      runtimeEnvironment.unSetVariable(variableName);
    }
    // A value that is neither a Collection nor a Resource yields an empty set.
    return filteredResources;
  }

}
