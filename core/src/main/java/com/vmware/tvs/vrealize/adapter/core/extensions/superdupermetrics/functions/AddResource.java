/*
 * Builds a resource from a name, a resource kind and an adapter kind, registers it with the
 * runtime environment's resource collection and yields it, so it can feed functions that take a
 * Resource. The three arguments are evaluated as strings, in that order, when eval runs.
 */
package com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.functions;

import com.integrien.alive.common.adapter3.ResourceKey;
import com.vmware.tvs.vrealize.adapter.core.data.Resource;
import com.vmware.tvs.vrealize.adapter.core.data.ResourceCollection;
import com.vmware.tvs.vrealize.adapter.core.data.TagResource;
import com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.Functor;
import com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.RuntimeEnvironment;
import com.vmware.vrops.logging.AdapterLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class AddResource extends FunctionBase {

  private Functor name;
  private Functor resourceKind;
  private Functor adapterKind;

  public AddResource(AdapterLoggerFactory loggerFactory, RuntimeEnvironment runtimeEnvironment,
      List<Functor> arguments) {
    logger = loggerFactory.getLogger(AddResource.class);
    this.runtimeEnvironment = runtimeEnvironment;

    if (arguments.size() == 3) {
      name = arguments.get(0);
      resourceKind = arguments.get(1);
      adapterKind = arguments.get(2);
      validate(name.yields(), resourceKind.yields(), adapterKind.yields());
    }

  }

  public static ArrayList<String> expects() {
    ArrayList<String> ret = new ArrayList<String>();
    ret.add("String,String,String");
    return ret;
  }

  /**
   * Registered under the name "container", not under the class name.
   */
  public static String name() {
    return "container";
  }

  public String yields() {
    return "Resource";
  }

  public Object eval() {
    String name = (String) this.name.eval();
    String resourceKind = (String) this.resourceKind.eval();
    String adapterKind = (String) this.adapterKind.eval();

    ResourceKey key = new ResourceKey(name, resourceKind, adapterKind);

    Resource resource = new TagResource(key);

    ResourceCollection resourceCollection = runtimeEnvironment.getResourceCollection();

    if (resourceCollection != null) {
      logger.debug("Adding resource: " + key.toString());
      // The local reference is replaced by whatever add returns, so the flag set below and the
      // caller both act on that instance.
      resource = resourceCollection.add(resource);
      resource.setOverridesAutoDiscovery(true);
    } else {
      // Without a collection the new TagResource is still returned, but it is unregistered and the
      // auto-discovery override flag is not set.
      logger.error("Cannot retrieve resourceCollection from functionManager");
    }
    return resource;
  }
}
