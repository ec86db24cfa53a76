/*
 * Groups the held relationship definitions into the views relationship creation needs.
 * getCoalescedRelationships files each definition under every local resource kind it covers, so
 * the caller can fetch local resources one kind at a time and run each matching definition on
 * them. The two external views collect the external RelationshipInfo objects, either flat or keyed
 * by adapter and resource kind. Each call rebuilds its result from the held collection.
 */
package com.vmware.tvs.vrealize.adapter.core.extensions.relationships;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Class for coalescing and consolidating all relationship between resources across all adapter
 * definitions.
 */
class RelationshipCoalescer {
    /**
     * Kept by reference, not copied, so definitions added to the caller's list later are seen by
     * the next call.
     */
    private Collection<RelationshipDefinition> relationships;

    RelationshipCoalescer(Collection<RelationshipDefinition> relationships) {
        this.relationships = relationships;
    }

    /**
     * Generates a coalesced view of relationships for each unique resource kind. Keyed by the local
     * <code>RelationshipInfo</code> resource kinds.
     *
     * @return map of local resource kind to the relationships defined for it
     */
    Map<String, Set<RelationshipDefinition>> getCoalescedRelationships() {
        Map<String, Set<RelationshipDefinition>> coalescedLocalRelationships = new HashMap<>();

        for (RelationshipDefinition relationship : this.relationships) {
            RelationshipInfo localInfo = relationship.getLocalInfo();
            // A definition whose local info lists several kinds is filed under each; with kinds
            // [AIX, Linux] it lands in both sets. Keys carry no adapter kind, so the same kind
            // name under different adapters shares one set.
            for (String resourceKind : localInfo.getResourceKinds()) {
                RelationshipUtils.add(coalescedLocalRelationships, resourceKind, relationship);
            }
        }

        return coalescedLocalRelationships;
    }

    Collection<RelationshipInfo> getExternalRelationshipInfos() {
        // RelationshipInfo does not override equals, so entries collapse only when several
        // definitions share the same instance, such as one of the constants.
        Collection<RelationshipInfo> externalRelationshipInfos = new HashSet<>();

        for (RelationshipDefinition relationship : this.relationships) {
            RelationshipInfo externalInfo = relationship.getExternalInfo();
            externalRelationshipInfos.add(externalInfo);
        }

        return externalRelationshipInfos;
    }

    Map<String, Set<RelationshipInfo>> getCoalescedExternalRelationshipInfos() {
        Map<String, Set<RelationshipInfo>> coalescedExternalRelationshipInfos = new HashMap<>();

        for (RelationshipDefinition relationship : this.relationships) {
            RelationshipInfo externalInfo = relationship.getExternalInfo();
            String adapterKind = externalInfo.getAdapterKind();

            for (String resourceKind : externalInfo.getResourceKinds()) {
                // For VMWARE_EPOPS_BY_IP this yields five keys, from EP Ops Adapter::AIX through
                // EP Ops Adapter::Windows.
                String key = adapterKind + "::" + resourceKind;
                RelationshipUtils.add(coalescedExternalRelationshipInfos, key, externalInfo);
            }
        }

        return coalescedExternalRelationshipInfos;
    }
}
