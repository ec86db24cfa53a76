/*
 * Expression function "children". It takes one resource or a collection of them, plus an optional
 * resource kind. For each resource it gathers children from the resource itself and, unless the
 * kind is one of the runtime environment's local kinds, from the suite API client. It then keeps
 * only children whose kind matches, ignoring case. The constructor chooses the one- or
 * two-argument form by list size and validates the argument types. eval merges everything into one
 * set, so a child shared by several inputs appears once.
 */
package com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.functions;

import com.vmware.ops.api.model.resource.ResourceDto;
import com.vmware.tvs.vrealize.adapter.core.data.Resource;
import com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.Functor;
import com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.RuntimeEnvironment;
import com.vmware.vrops.logging.AdapterLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ImmediateChildren extends FunctionBase {
    private Functor resource;
    /**
     * Null in the one-argument form, which turns off the kind filter in eval.
     */
    private Functor childrenResourceKind;

    public ImmediateChildren(AdapterLoggerFactory loggerFactory, RuntimeEnvironment environment, List<Functor> arguments) {
        logger = loggerFactory.getLogger(ImmediateChildren.class);
        this.runtimeEnvironment = environment;
        // Only one or two arguments are handled. With any other count the fields stay null and
        // validate is not called. A type mismatch only prints a message from validate, and
        // construction carries on.
        if (arguments.size() == 1) {
            resource = arguments.get(0);
            childrenResourceKind = null;
            validate(resource.yields());
        }

        if (arguments.size() == 2) {
            resource = arguments.get(0);
            childrenResourceKind = arguments.get(1);
            validate(resource.yields(), this.childrenResourceKind.yields());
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
        return "children";
    }

    public String yields() {
        return "Array[Resource]";
    }

    public Collection<Resource> eval() {
        Collection<Resource> resources;
        // A single Resource is wrapped in a set so that both input shapes go through one loop. Any
        // other value is cast to a collection of Resource.
        Object resourceEval = resource.eval();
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

        // Result across all inputs. It is a HashSet, so duplicates are dropped by Resource
        // equality and no order is kept.
        HashSet<Resource> children = new HashSet<Resource>();
        for (Resource resourceInfo : resources) {
            logger.debug("Finding children for resource " + resourceInfo.getResourceName());
            Collection<Resource> childResources;
            // Candidates for one input resource: the children from getChildren() first, with API
            // results added on top in the same set.
            Set<Resource> allChildren = new HashSet<Resource>();
            for (Resource child : resourceInfo.getChildren()) {
                allChildren.add(child);
            }

            // Optimization -- only call suiteapi if kind is not local.
            if (!runtimeEnvironment.getLocalResourceKinds().contains(allowedResourceKind)) {

                // Reached only when the requested kind is not among the local kinds. The API is
                // asked for children of that kind, looked up by the parent's kind and name, and
                // the DTOs are converted to Resource.
                List<ResourceDto> childResourceDtos = runtimeEnvironment.getSuiteAPIClient().getChildrenOfType(resourceInfo.getResourceKind(), resourceInfo.getResourceName(), allowedResourceKind);
                childResources = runtimeEnvironment.getSuiteAPIClient().convertResourceDtosToResources(childResourceDtos);

                allChildren.addAll(childResources);
            }

            for (Resource child : allChildren) {
                // The filter applies to candidates from both sources. For example, kind
                // "virtualmachine" keeps a child of kind "VirtualMachine". With no kind given,
                // every child is kept.
                if (allowedResourceKind != null && !child.getResourceKind().equalsIgnoreCase(allowedResourceKind)) {
                    logger.debug("Discarding child: " + child.getResourceKey());
                    continue;
                }

                children.add(child);
                logger.debug("Adding child to collection: " + child.getResourceKey());
            }
        }
        logger.debug("Returned " + children.size() + " children of kind " + allowedResourceKind);
        return children;
    }
}
