/*
 * Expression function "recursiveParents". Given a kind, it replaces each matching parent with the
 * topmost resource of that kind reachable upward. eval gathers each input's direct parents from
 * getParents() and, unless the kind is local, from the suite API. It filters them by kind,
 * ignoring case, and passes each match to getParentRecursive, which climbs using suite API lookups
 * only. Without a kind, direct parents are returned unchanged and no climbing happens.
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

public class RecursiveParents extends FunctionBase {
    private Functor resource;
    /**
     * Optional kind functor. Null selects the branch in eval that adds direct parents without
     * climbing.
     */
    private Functor parentResourceKind;

    public RecursiveParents(AdapterLoggerFactory loggerFactory, RuntimeEnvironment environment, List<Functor> arguments) {
        logger = loggerFactory.getLogger(RecursiveParents.class);
        this.runtimeEnvironment = environment;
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
        return "recursiveParents";
    }

    public String yields() {
        return "Array[Resource]";
    }

    public Collection<Resource> eval() {
        Collection<Resource> resources;
        // A single Resource is wrapped in a set so both input shapes share one loop.
        Object resourceEval = resource.eval();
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

        HashSet<Resource> parents = new HashSet<Resource>();
        for (Resource resourceInfo : resources) {
            logger.debug("Recursively finding parents for resource " + resourceInfo.getResourceName());
            Collection<Resource> parentResources;
            Set<Resource> allParents = new HashSet<Resource>();
            // Direct parents from the resource itself form the first level of candidates.
            allParents.addAll(resourceInfo.getParents());

            // Optimization -- only call suiteapi if kind is not local.
            if (!runtimeEnvironment.getLocalResourceKinds().contains(allowedResourceKind)) {
                // Used only for a kind outside the local kinds. Even for a local kind, the climb
                // in getParentRecursive still queries the API.
                List<ResourceDto> parentResourceDtos = runtimeEnvironment.getSuiteAPIClient().getParentsOfType(resourceInfo.getResourceKind(), resourceInfo.getResourceName(), allowedResourceKind);
                parentResources = runtimeEnvironment.getSuiteAPIClient().convertResourceDtosToResources(parentResourceDtos);

                allParents.addAll(parentResources);
            }

            for (Resource parent : allParents) {
                // There are three cases. A parent of the wrong kind is dropped, a parent of the
                // requested kind is climbed, and with no kind the parent is kept as found. Each
                // continue ends its case.
                if (allowedResourceKind != null && !parent.getResourceKind().equalsIgnoreCase(allowedResourceKind)) {
                    logger.debug("Discarding parent: " + parent.getResourceKey());
                    continue;
                } else if (allowedResourceKind != null) {
                    logger.debug("Found one possible parent: " + parent.getResourceKey());
                    // For example, a VM whose parent folder F1 sits inside folder F2, where F2 has
                    // no folder parent, adds F2 rather than F1. Two parents that climb to the same
                    // top are added once.
                    Resource correctParent = getParentRecursive(parent, allowedResourceKind);
                    parents.add(correctParent);
                    logger.debug("Adding parent to collection: " + correctParent.getResourceKey());
                    continue;
                } else {
                    // No allowedResourceKind given
                    parents.add(parent);
                    logger.debug("Adding parent to collection: " + parent.getResourceKey());
                    continue;
                }
            }
        }
        logger.debug("Returned " + parents.size() + " parents of kind " + allowedResourceKind);
        return parents;
    }

    /**
     * Asks suiteapi for parents of the allowedResourceKind and follows them upward as long as one of that kind
     * exists.
     *
     * @param allowedResourceKind Kind of the desired parent, compared ignoring case.
     * @return the topmost resource of the allowedResourceKind reached from resourceInfo.
     */
    private Resource getParentRecursive(Resource resourceInfo, String allowedResourceKind) {
        Collection<Resource> parentResources;
        Set<Resource> parents = new HashSet<Resource>();
        // Each level asks the API for parents of the requested kind, looked up by the current
        // resource's kind and name.
        List<ResourceDto> parentResourceDtos = runtimeEnvironment.getSuiteAPIClient().getParentsOfType(resourceInfo.getResourceKind(), resourceInfo.getResourceName(), allowedResourceKind);
        parentResources = runtimeEnvironment.getSuiteAPIClient().convertResourceDtosToResources(parentResourceDtos);
        parents.addAll(parentResources);

        logger.debug("Looking for parents of type: " + allowedResourceKind + " on resource " + resourceInfo.getResourceKey() + ".");

        // The first parent of the kind in set iteration order is followed. When several match,
        // which branch gets climbed is not fixed.
        for (Resource parent : parents) {
            if (allowedResourceKind.equalsIgnoreCase(parent.getResourceKind())) {
                return getParentRecursive(parent, allowedResourceKind);
            }
        }

        // Nothing of the kind lies above, so the current resource is the top of the chain and is
        // returned up through every recursive call.
        return resourceInfo;
    }

}
