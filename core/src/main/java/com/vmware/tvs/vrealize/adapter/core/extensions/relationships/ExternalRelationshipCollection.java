package com.vmware.tvs.vrealize.adapter.core.extensions.relationships;

import com.integrien.alive.common.adapter3.Logger;
import com.vmware.tvs.vrealize.adapter.core.data.Resource;
import com.vmware.tvs.vrealize.adapter.core.data.ResourceCollection;
import com.vmware.tvs.vrealize.adapter.core.extensions.suiteapi.SuiteAPIClient;
import com.vmware.vrops.logging.AdapterLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public class ExternalRelationshipCollection {
    /**
     * Every definition added through the builder lands here; the list keeps duplicates, and the
     * coalescer dedupes them per resource kind through a HashSet.
     */
    private Collection<RelationshipDefinition> relationshipDefinitions;

    /**
     * Create a relationship to or from a provided external resource with the <code>Resource</code> instance
     * defined by <code>localRelationshipInfo</code>.
     *
     * @param localRelationshipInfo RelationshipInfo object for the local resource
     * @return Partial RelationshipDefinition instance object for use with <code>childOfExternal()</code> or
     * <code>parentOfExternal()</code>
     */
    public PartialRelationshipDefinition withLocal(RelationshipInfo localRelationshipInfo) {
        // The builder holds this collection and calls add() only on childOfExternal() or
        // parentOfExternal(), so a chain that ends after apply() registers nothing.
        return new PartialRelationshipDefinition(localRelationshipInfo, this);
    }

    /**
     * Create relationships between local inventory and the external inventory using the provided
     * {@link SuiteAPIClient}. This method will attempt to add relationships between local and external
     * resources using all relationships this collection holds.
     *
     * @param suiteAPIClient client used to look up the external resources
     */
    public void createRelationships(AdapterLoggerFactory adapterLoggerFactory,
            SuiteAPIClient suiteAPIClient, ResourceCollection resources) {
        // Relationship creation runs in three stages: group definitions by local resource kind,
        // then for each resource of that kind run every definition, then log elapsed times.
        Logger logger = adapterLoggerFactory.getLogger(ExternalRelationshipCollection.class);

        logger.debug("Coalescing Relationships");
        RelationshipCoalescer relationshipCoalescer = new RelationshipCoalescer(this.relationshipDefinitions);
        logger.debug("Creating ResourceDtoClient");
        // The coalescer goes to the client as well, so the client sees the same set of external
        // infos that this loop walks.
        ResourceDtoClient client = new ResourceDtoClient(adapterLoggerFactory, suiteAPIClient, relationshipCoalescer);

        logger.debug("Starting Relationship Processing");
        long relationshipsStart = System.currentTimeMillis();
        // For each local resource kind in the coalesced resource kinds, process all relationships for instances of
        // the resource kind. This ensures that we only deal with resource kind related relationships once.
        for (Map.Entry<String, Set<RelationshipDefinition>> entry : relationshipCoalescer.getCoalescedRelationships().entrySet()) {
            final String resourceKind = entry.getKey();
            long resourceKindStart = System.currentTimeMillis();
            logger.debug("*************************************************");
            logger.info("Processing relationships for local resource kind " + resourceKind);

            for (Resource resource : resources.getResourcesOfKind(resourceKind)) {
                // Iterate each resource kind specific relationship applicable to the current resources
                long resourceStart = System.currentTimeMillis();
                logger.debug("   --------------------");
                logger.debug("   Processing resource " + resource.getResourceName());

                for (RelationshipDefinition definition : entry.getValue()) {
                    RelationshipInfo local = definition.getLocalInfo();
                    RelationshipInfo external = definition.getExternalInfo();

                    // The client decides, per external info, whether to try matching at all; a
                    // skipped definition makes no lookups for this resource.
                    if (client.shouldAttemptRelationships(external)) {
                        // This is an empty string when the resource's adapter kind or resource
                        // kind does not match the local info. transform() then drops it, so no
                        // lookups happen.
                        String rawValue = local.getRawValue(resource);

                        // The external side's role picks the add method. Each is called on the
                        // external info, so lookups run against external resources of that info's
                        // kinds.
                        if (definition.externalIsParent()) {
                            logger.debug("   ==> " + resource.getResourceName() + ": Attempting to find parent (" + external + ") using " + local.getKey() + " == [" + rawValue + "]");
                            // The multiple variants link every match. The single variants stop at
                            // the first relationship the client reports as added.
                            if (definition.externalAllowMultipleRelationships()) {
                                external.addMultipleChildren(client, resource, transform(logger, definition, rawValue));
                            }
                            else {
                                external.addChild(client, resource, transform(logger, definition, rawValue));
                            }
                        }
                        else {
                            logger.debug("   ==> " + resource.getResourceName() + ": Attempting to find child (" + external + ") using " + local.getKey() + " == [" + rawValue + "]");
                            if (definition.externalAllowMultipleRelationships()) {
                                external.addMultipleParents(client, resource, transform(logger, definition, rawValue));
                            }
                            else {
                                external.addParent(client, resource, transform(logger, definition, rawValue));
                            }
                        }
                    }
                    else {
                        logger.debug("   ==> Skipping computation for " + definition);
                    }
                }

                // Resource processing log time
                logger.debug("   Finished processing resource " + resource.getResourceName() + " in " + timeSince(resourceStart));
            }

            logger.debug("Finished Processing resource kind " + resourceKind + " in " + timeSince(resourceKindStart));
            logger.debug("");
        }

        // Relationship processing log time
        logger.debug("Finished Relationship Processing in " + timeSince(relationshipsStart));
    }

    /**
     * Elapsed seconds as a float string, e.g. a 1500 ms gap gives "1.5s".
     */
    private String timeSince(long startTimeMilliseconds) {
        return "" + ((System.currentTimeMillis() - startTimeMilliseconds)/1000.0f) + "s";
    }

    /**
     * This applies the definition's transformations in order, each to every value from the step
     * before, and returns the deduplicated union. Empty strings are removed after every step, so
     * an empty raw value gives an empty set and no lookups.
     */
    private Collection<String> transform(Logger logger, RelationshipDefinition definition, String initialValue) {
        Collection<String> inputs = new HashSet<>();
        Collection<String> outputs = new HashSet<>();

        // A null raw value would stay in the set here; the shown getters only return non-empty
        // values or "".
        outputs.add(initialValue);
        outputs.remove("");
        for (Function<String, Collection<String>> transformation : definition.getValueTransformations()) {
            inputs.clear();
            inputs.addAll(outputs);
            outputs.clear();
            for (String input : inputs) {
                // One input may fan out to several outputs, or to none, which prunes it. For
                // example "a,b" split on commas gives {"a","b"}, and the next transform runs on
                // each of them.
                outputs.addAll(transformation.apply(input));
            }
            outputs.remove("");
        }

        logger.debug("                 ==> Transformed values: " + outputs);
        return outputs;
    }

    /**
     * The transformation list is stored by reference. Later apply() calls on the same builder
     * change definitions that were already added.
     */
    protected void add(RelationshipInfo parent, RelationshipDefinition.RESOURCE_LOCATION parentLocation,
                    RelationshipInfo child, RelationshipDefinition.RESOURCE_LOCATION childLocation,
                    List<Function<String, Collection<String>>> valueTransformations, boolean externalAllowMultipleRelationships) {
        relationshipDefinitions.add(new RelationshipDefinition(parent, parentLocation, child, childLocation, valueTransformations, externalAllowMultipleRelationships));
    }

    public ExternalRelationshipCollection() {
        super();
        relationshipDefinitions = new ArrayList<RelationshipDefinition>();
    }

    /**
     * Partial relationship builder to assist in the creation of external relationships.
     */
    public class PartialRelationshipDefinition {
        private final ExternalRelationshipCollection externalRelationshipCollection;
        private final RelationshipInfo localRelationshipInfo;
        private final List<Function<String, Collection<String>>> valueTransformations;

        /**
         * The list is made fresh per builder, so transformations never leak between withLocal()
         * chains.
         */
        PartialRelationshipDefinition(RelationshipInfo localRelationshipInfo, ExternalRelationshipCollection externalRelationshipCollection) {
            this.localRelationshipInfo = localRelationshipInfo;
            this.valueTransformations = new ArrayList<>();
            this.externalRelationshipCollection = externalRelationshipCollection;
        }

        /**
         * When attempting to define a relationship, the key value for the relationship must be found. This key may need to be
         * processed before it can be used as a definitive match. If this is the case, a {@link Function} that takes in a
         * <code>String</code> and returns a collection of <code>String</code> instances can be applied to the value. Applying
         * more than one function to the value will process the value in order the functions are applied.
         *
         * @param valueTransform Function for processing the key value of the local resource only
         * @return Partial RelationshipDefinition for method chaining
         */
        public PartialRelationshipDefinition apply(Function<String, Collection<String>> valueTransform) {
            // Order matters, since transform() runs these in insertion order.
            this.valueTransformations.add(valueTransform);
            return this;
        }

        /**
         * Prepare to create parent relationships with external resources, with the local resource being the child. The
         * key value found in the <code>localRelationshipInfo</code> is used to look up resources matching the
         * <code>parentRelationshipInfo</code>; only the first successfully added relationship is kept. If
         * <code>allowMultipleRelationships</code> is passed as <code>true</code> then relationships to each resource matched
         * in the <code>parentRelationshipInfo</code> will be added.
         *
         * @param parentRelationshipInfo RelationshipInfo associated with the parent resource
         * @param allowMultipleRelationships Whether we should add multiple parents for a single child to the relationship
         */
        public void childOfExternal(RelationshipInfo parentRelationshipInfo, boolean allowMultipleRelationships) {
            // The local info becomes the child and the external info the parent;
            // externalIsParent() is true for this definition.
            this.externalRelationshipCollection.add(parentRelationshipInfo,
                                    RelationshipDefinition.RESOURCE_LOCATION.EXTERNAL,
                                    this.localRelationshipInfo,
                                    RelationshipDefinition.RESOURCE_LOCATION.LOCAL,
                                    this.valueTransformations,
                                    allowMultipleRelationships);
        }

        /**
         * Prepare to create child relationships with external resources, with the local resource being the parent. The
         * key value found in the <code>localRelationshipInfo</code> is used to look up resources matching the
         * <code>childRelationshipInfo</code>; only the first successfully added relationship is kept. If
         * <code>allowMultipleRelationships</code> is passed as <code>true</code> then relationships to each resource matched
         * in the <code>childRelationshipInfo</code> will be added.
         *
         * @param childRelationshipInfo RelationshipInfo associated with the child resource
         * @param allowMultipleRelationships Whether we should add multiple children to the relationship
         */
        public void parentOfExternal(RelationshipInfo childRelationshipInfo, boolean allowMultipleRelationships) {
            // The local info becomes the parent and the external info the child;
            // externalIsParent() is false.
            this.externalRelationshipCollection.add(this.localRelationshipInfo,
                                    RelationshipDefinition.RESOURCE_LOCATION.LOCAL,
                                    childRelationshipInfo,
                                    RelationshipDefinition.RESOURCE_LOCATION.EXTERNAL,
                                    this.valueTransformations,
                                    allowMultipleRelationships);
        }
    }
}
