/*
 * Expression function "parents". It takes one resource or a collection of them, plus an optional
 * kind. For each resource it collects direct parents from getParents() and, unless the kind is one
 * of the runtime environment's local kinds, from the suite API client. It then keeps only parents
 * of the requested kind, ignoring case. The constructor reads one or two arguments and validates
 * their types. eval merges every input's parents into one set, so a parent shared by several
 * resources is returned once.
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

public class ImmediateParents extends FunctionBase {
    private Functor resource;
    /**
     * Null in the one-argument form, which disables the kind filter in eval.
     */
    private Functor parentResourceKind;

    public ImmediateParents(AdapterLoggerFactory loggerFactory, RuntimeEnvironment environment, List<Functor> arguments) {
        logger = loggerFactory.getLogger(ImmediateParents.class);
        this.runtimeEnvironment = environment;
        // One or two arguments only; any other count leaves both fields null and skips validation.
        if (arguments.size() == 1) {
            resource = arguments.get(0);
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
        return "parents";
    }

    public String yields() {
        return "Array[Resource]";
    }

    public Collection<Resource> eval() {
        Collection<Resource> resources;
        Object resourceEval = resource.eval();
        // A single Resource is wrapped in a set so both input shapes share the loop. Anything else
        // is cast to a collection of Resource.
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

        // Merged result for all inputs. As a HashSet it keeps no order and holds each equal
        // Resource once.
        HashSet<Resource> parents = new HashSet<Resource>();
        for (Resource resourceInfo : resources) {
            logger.debug("Finding parents for resource " + resourceInfo.getResourceName());
            Collection<Resource> parentResources;
            // The resource's own parents seed the candidate set before any API lookup.
            Set<Resource> allParents = new HashSet<Resource>();
            for (Resource parent : resourceInfo.getParents()) {
                allParents.add(parent);
            }

            // Optimization -- only call suiteapi if kind is not local.
            if (!runtimeEnvironment.getLocalResourceKinds().contains(allowedResourceKind)) {

                // Runs only for a kind outside the local kinds. It asks for parents of that kind
                // using the child's kind and name, and converts the DTOs into Resource objects.
                List<ResourceDto> parentResourceDtos = runtimeEnvironment.getSuiteAPIClient().getParentsOfType(resourceInfo.getResourceKind(), resourceInfo.getResourceName(), allowedResourceKind);
                parentResources = runtimeEnvironment.getSuiteAPIClient().convertResourceDtosToResources(parentResourceDtos);

                allParents.addAll(parentResources);
            }

            for (Resource parent : allParents) {
                // Candidates from both sources are filtered. For example, kind "folder" keeps a
                // parent of kind "Folder". With no kind, every parent passes.
                if (allowedResourceKind != null && !parent.getResourceKind().equalsIgnoreCase(allowedResourceKind)) {
                    logger.debug("Discarding parent: " + parent.getResourceKey());
                    continue;
                }

                parents.add(parent);
                logger.debug("Adding parent to collection: " + parent.getResourceKey());
            }
        }
        logger.debug("Returned " + parents.size() + " parents of kind " + allowedResourceKind);
        return parents;
    }

}
