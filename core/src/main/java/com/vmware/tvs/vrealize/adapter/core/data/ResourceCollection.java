/*
 * Keeps resources in a HashMap keyed by ResourceKey, so each key holds one stored instance and any
 * other instance added under that key is merged into it through addAll. add rewires a resource's
 * parents and children to the stored instances and recursively adds relatives it has not seen,
 * while addWithoutRelatives keeps links only to relatives already stored and drops the rest. The
 * removal methods either drop map entries alone or also unlink the resource from its stored
 * relatives. The queries filter by kind, collect kinds and time zones and sum data counts, and
 * hasCycle runs a depth-first search over child links.
 */
package com.vmware.tvs.vrealize.adapter.core.data;

import com.integrien.alive.common.adapter3.Logger;
import com.integrien.alive.common.adapter3.ResourceKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class ResourceCollection implements Iterable<Resource> {

    /**
     * HashMap iteration order is unspecified, so getResources, iterator and the vertex numbering
     * in hasCycle all follow whatever order the map yields.
     */
    private final HashMap<ResourceKey, Resource> resources = new HashMap<>();

    public ResourceCollection() {
    }

    /**
     * Entries are put directly, so a later element with the same key replaces an earlier one
     * without merging or relationship remapping.
     */
    public ResourceCollection(Collection<Resource> resources) {
        for (Resource resource : resources) {
            this.resources.put(resource.getResourceKey(), resource);
        }
    }

    /**
     * The stored instance stays canonical and is what gets returned, so callers should keep using
     * the return value rather than the argument when a different instance with the same key was
     * already present.
     */
    public Resource add(Resource resource) {
        ResourceKey resourceKey = resource.getResourceKey();
        if (resources.containsKey(resourceKey)) {
            Resource match = resources.get(resourceKey);
            if (match != resource) {
                match.addAll(resource);
            }
        } else {
            resources.put(resourceKey, resource);
        }

        // Runs on every call, including re-adding an already stored instance, so relatives
        // attached since the last add are also pulled in and rewired.
        remapRelationships(resources.get(resourceKey));

        return resources.get(resourceKey);
    }

    /**
     * Unlike add, relatives whose key is not stored are unlinked rather than added, and relatives
     * stored under a different instance are swapped for the stored one.
     */
    public Resource addWithoutRelatives(Resource resource) {
        ResourceKey resourceKey = resource.getResourceKey();
        Resource match = resources.get(resourceKey);

        if (match != null) {
            if (match != resource) {
                match.addAll(resource);
            }
        } else {
            match = resource;
            resources.put(resourceKey, resource);
        }

        // Changes are collected first and applied after the loop, so match's parents are not
        // changed while they are being iterated.
        List<Resource> parentsToRemove = new ArrayList<>();
        List<Resource> parentsToReplace = new ArrayList<>();
        for (Resource parent : match.getParents()) {
            if (!resources.containsKey(parent.getResourceKey())) {
                parentsToRemove.add(parent);
            } else {
                if (resources.get(parent.getResourceKey()) != parent) {
                    parentsToReplace.add(parent);
                }
            }
        }

        for (Resource parent : parentsToRemove) {
            match.removeParent(parent);
        }

        // Example: a parent P1 with key K while the map holds P2 for K, so P1 is removed and P2 is
        // linked in its place.
        for (Resource parent : parentsToReplace) {
            match.removeParent(parent);
            match.addParent(resources.get(parent.getResourceKey()));
        }

        List<Resource> childrenToRemove = new ArrayList<>();
        List<Resource> childrenToReplace = new ArrayList<>();
        for (Resource child : match.getChildren()) {
            if (!resources.containsKey(child.getResourceKey())) {
                childrenToRemove.add(child);
            } else {
                if (resources.get(child.getResourceKey()) != child) {
                    childrenToReplace.add(child);
                }
            }
        }

        for (Resource child : childrenToRemove) {
            match.removeChild(child);
        }

        for (Resource child : childrenToReplace) {
            match.removeChild(child);
            match.addChild(resources.get(child.getResourceKey()));
        }

        return resources.get(resourceKey);
    }

    /**
     * Overwrites any stored instance without merging and without touching relationships, so
     * resources linked to the old instance keep that link.
     */
    public void addReplace(Resource resource) {
        ResourceKey resourceKey = resource.getResourceKey();
        resources.put(resourceKey, resource);
    }

    public boolean contains(Resource resource) {
        return resources.containsKey(resource.getResourceKey());
    }

    public boolean contains(ResourceKey resourceKey) {
        return resources.containsKey(resourceKey);
    }

    public Resource get(ResourceKey resourceKey) {
        return resources.get(resourceKey);
    }

    public Resource get(Resource resource) {
        return get(resource.getResourceKey());
    }

    /**
     * Returns the stored instances, not the targets; targets with no stored key are skipped and
     * repeated targets yield repeated results.
     */
    public Collection<Resource> getMatchingEntries(Iterable<Resource> targets) {
        ArrayList<Resource> results = new ArrayList<>();
        for (Resource target : targets) {
            Resource match = get(target);
            if (match != null) {
                results.add(get(target));
            }
        }
        return results;
    }

    /**
     * Each element goes through add, so merging and relationship remapping happen per element in
     * the collection's iteration order.
     */
    public void addAll(Collection<Resource> resources) {
        resources.forEach(this::add);
    }

    public void addAllWithoutRelatives(Collection<Resource> resources) {
        resources.forEach(this::addWithoutRelatives);
    }

    public void addAll(ResourceCollection resourceCollection) {
        addAll(resourceCollection.getResources());
    }

    /**
     * Builds replacement parent and child sets in which each relative with a stored key becomes
     * the stored instance, and any other relative is kept as is and queued for adding.
     */
    private void remapRelationships(Resource resource) {
        Set<Resource> newResources = new HashSet<>();
        Set<Resource> newParents = new HashSet<>();
        Set<Resource> newChildren = new HashSet<>();

        // replace any parent resources that match an existing entry from the resources collection
        for (Resource parent : resource.getParents()) {
            if (resources.containsKey(parent.getResourceKey())) {
                newParents.add(resources.get(parent.getResourceKey()));
            } else {
                newResources.add(parent);
                newParents.add(parent);
            }
        }

        // replace any child resources that match an existing entry from the resources collection
        for (Resource child : resource.getChildren()) {
            if (resources.containsKey(child.getResourceKey())) {
                newChildren.add(resources.get(child.getResourceKey()));
            } else {
                newResources.add(child);
                newChildren.add(child);
            }
        }

        // Adding happens only after both sets are built; add stores each queued relative before
        // remapping it, so its link back to this resource resolves to the stored instance and the
        // recursion ends once no unknown relatives remain.
        for (Resource newResource : newResources) {
            add(newResource);
        }

        // The old links are cleared only after both sets have been read from them, then replaced
        // by the remapped sets.
        resource.removeRelationships();
        resource.addAllChildren(newChildren);
        resource.addAllParents(newParents);
    }

    /**
     * This is the HashMap values view, backed by the map, so later adds and removals show through
     * it.
     */
    public Collection<Resource> getResources() {
        return resources.values();
    }

    /**
     * Removes whatever instance is stored under the argument's key and leaves every other
     * resource's links untouched.
     */
    public boolean removeResource(Resource resourceToRemove) {
        return resources.remove(resourceToRemove.getResourceKey()) != null;
    }

    /**
     * Only the relatives listed on the argument itself are unlinked, each looked up by key among
     * the stored resources; stored relatives not listed there keep their links.
     */
    public boolean removeResourceAndRelationships(Resource resource) {
        for (Resource parent : resource.getParents()) {
            Resource storedParent = resources.get(parent.getResourceKey());
            if (storedParent != null) {
                storedParent.removeChild(resource);
            }
        }

        for (Resource child : resource.getChildren()) {
            Resource storedChild = resources.get(child.getResourceKey());
            if (storedChild != null) {
                storedChild.removeParent(resource);
            }
        }

        return removeResource(resource);
    }

    public void removeResources(Collection<Resource> resourcesToRemove) {
        resourcesToRemove.forEach(this::removeResource);
    }

    public void removeResources(ResourceCollection resourcesToRemove) {
        removeResources(resourcesToRemove.getResources());
    }

    public void removeResourcesAndRelationships(Collection<Resource> resourcesToRemove) {
        resourcesToRemove.forEach(this::removeResourceAndRelationships);
    }

    public void removeResourcesAndRelationships(ResourceCollection resourcesToRemove) {
        removeResourcesAndRelationships(resourcesToRemove.getResources());
    }

    /**
     * Matching ignores case and goes through add, which pulls each match's parents and children
     * into the result whatever their kind; the Resource instances are the same objects held by
     * this collection.
     */
    public ResourceCollection getResources(String resourceKind) {
        ResourceCollection resources = new ResourceCollection();
        for (Resource resource : this) {
            if (resource.getResourceKind().equalsIgnoreCase(resourceKind)) {
                resources.add(resource);
            }
        }
        return resources;
    }

    /**
     * A plain case-insensitive filter into a HashSet, with no relatives added and no links
     * changed.
     */
    public Collection<Resource> getResourcesOfKind(String resourceKind) {
        Collection<Resource> resources = new HashSet<>();
        for (Resource resource : this) {
            if (resource.getResourceKind().equalsIgnoreCase(resourceKind)) {
                resources.add(resource);
            }
        }
        return resources;
    }

    @Override
    public Iterator<Resource> iterator() {
        return resources.values().iterator();
    }

    /**
     * LinkedHashSet drops duplicate kinds and keeps first-seen order; kinds differing only in case
     * are kept apart.
     */
    public Collection<String> getResourceKinds() {
        Set<String> resourceKinds = new LinkedHashSet<>();
        for (Resource resource : getResources()) {
            resourceKinds.add(resource.getResourceKind());
        }
        return resourceKinds;
    }

    /**
     * Resources with no time zone are skipped rather than adding null.
     */
    public Collection<TimeZone> getTimezones() {
        Set<TimeZone> timezones = new LinkedHashSet<>();
        for (Resource resource : getResources()) {
            if (resource.getTimeZone() != null) {
                timezones.add(resource.getTimeZone());
            }
        }
        return timezones;
    }

    /**
     * An empty collection gives 0.
     */
    public Integer metricCount() {
        Integer count = 0;
        for (Resource resource : getResources()) {
            count += resource.getDataCount();
        }
        return count;
    }

    public boolean hasCycle() {
        // Without a logger, the cycle trace is printed to standard output.
        return hasCycle(null);
    }

    /**
     * Each stored resource gets an index from 0 to n-1; isVisited marks resources already explored
     * and stack marks those on the current search path, so a child found on the path closes a
     * cycle.
     */
    public boolean hasCycle(Logger logger) {
        int vertices = getResources().size();
        boolean[] isVisited = new boolean[vertices];
        boolean[] stack = new boolean[vertices];

        Map<ResourceKey, Integer> resourceKeyMap = new HashMap<>();

        int i = 0;
        for (Resource r : this) {
            isVisited[i] = false;
            stack[i] = false;
            resourceKeyMap.put(r.getResourceKey(), i++);
        }

        // Each resource is tried as a start; ones already explored from an earlier start return
        // false at once.
        for (Resource vertex : this) {
            if (isPartOfCycle(vertex, isVisited, stack, resourceKeyMap, logger)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Example for A→B→A: A is marked and on the path, B is unvisited so the search recurses, B's
     * child A is on the path, so it logs the cycle at A, then logs B while unwinding and returns
     * true.
     */
    private boolean isPartOfCycle(Resource vertex, boolean[] isVisited, boolean[] stack, Map<ResourceKey, Integer> resourceKeyMap, Logger logger) {
        int vertexNumber = resourceKeyMap.get(vertex.getResourceKey());
        if (!isVisited[vertexNumber]) {
            isVisited[vertexNumber] = true;
            stack[vertexNumber] = true;

            for (Resource child : vertex.getChildren()) {
                Integer childVertexNumber = resourceKeyMap.get(child.getResourceKey());
                // Children whose key is not stored have no index and are ignored.
                if (childVertexNumber == null) {
                    continue;
                }
                if (!isVisited[childVertexNumber]) {
                    // On the way back up, each child on the cycle's path is logged in turn, giving
                    // the path from the closing resource back to the start.
                    if (isPartOfCycle(child, isVisited, stack, resourceKeyMap, logger)) {
                        if (logger != null) {
                            logger.debug("            Has parent: " + child.getResourceKey());
                        } else {
                            System.out.println("            Has parent: " + child.getResourceKey());
                        }
                        return true;
                    }
                } else if (stack[childVertexNumber]) {
                    if (logger != null) {
                        logger.debug("Found Cycle!  Resource: " + child.getResourceKey());
                    } else {
                        System.out.println("Found Cycle!  Resource: " + child.getResourceKey());
                    }
                    return true;
                }
            }
        }
        // Taking the vertex off the path on return lets a diamond pass: with A→B, A→C, B→D and
        // C→D, D is already off the path when C reaches it, so no cycle is reported.
        stack[vertexNumber] = false;
        return false;
    }

}
