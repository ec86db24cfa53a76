// Stand-in of the host's resource key: not the real product.
package com.integrien.alive.common.adapter3;

import com.integrien.alive.common.adapter3.config.ResourceIdentifierConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Equal when the resource kind, the adapter kind and the identifying identifiers are equal; a key
 * with no identifying identifier is told apart by its name instead. Ordered by adapter kind, kind,
 * name, then identifying identifiers.
 */
public class ResourceKey implements Comparable<ResourceKey> {

   private String resourceName;
   private String resourceKind;
   private String adapterKind;
   private final List<ResourceIdentifierConfig> identifiers = new ArrayList<>();

   public ResourceKey() {
   }

   public ResourceKey(String resourceName, String resourceKind, String adapterKind) {
      this.resourceName = resourceName;
      this.resourceKind = resourceKind;
      this.adapterKind = adapterKind;
   }

   public ResourceKey(String resourceName, String resourceKind, String adapterKind,
                      Collection<ResourceIdentifierConfig> identifiers) {
      this(resourceName, resourceKind, adapterKind);
      if (identifiers != null) {
         this.identifiers.addAll(identifiers);
      }
   }

   public String getResourceName() {
      return resourceName;
   }

   public void setResourceName(String resourceName) {
      this.resourceName = resourceName;
   }

   public String getResourceKind() {
      return resourceKind;
   }

   public void setResourceKind(String resourceKind) {
      this.resourceKind = resourceKind;
   }

   public String getAdapterKind() {
      return adapterKind;
   }

   public void setAdapterKind(String adapterKind) {
      this.adapterKind = adapterKind;
   }

   /** The live list of identifiers. */
   public List<ResourceIdentifierConfig> getIdentifiers() {
      return identifiers;
   }

   /** An identifier with the same key as one already there replaces it. */
   public void addIdentifier(ResourceIdentifierConfig identifier) {
      identifiers.removeIf(existing -> Objects.equals(existing.getKey(), identifier.getKey()));
      identifiers.add(identifier);
   }

   /** The identifying identifiers by key, sorted, so that their order does not matter. */
   private TreeMap<String, String> identifying() {
      TreeMap<String, String> identifying = new TreeMap<>();
      for (ResourceIdentifierConfig identifier : identifiers) {
         if (identifier.isPartOfUniqueness()) {
            identifying.put(identifier.getKey(), identifier.getValue());
         }
      }
      return identifying;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (!(o instanceof ResourceKey)) {
         return false;
      }
      ResourceKey other = (ResourceKey) o;
      TreeMap<String, String> identifying = identifying();
      return Objects.equals(resourceKind, other.resourceKind)
            && Objects.equals(adapterKind, other.adapterKind)
            && identifying.equals(other.identifying())
            && (!identifying.isEmpty() || Objects.equals(resourceName, other.resourceName));
   }

   @Override
   public int hashCode() {
      TreeMap<String, String> identifying = identifying();
      return Objects.hash(resourceKind, adapterKind, identifying, identifying.isEmpty() ? resourceName : null);
   }

   @Override
   public int compareTo(ResourceKey other) {
      Comparator<String> text = Comparator.nullsFirst(Comparator.<String>naturalOrder());
      return Comparator.comparing(ResourceKey::getAdapterKind, text)
            .thenComparing(ResourceKey::getResourceKind, text)
            .thenComparing(ResourceKey::getResourceName, text)
            .thenComparing(key -> key.identifying().toString())
            .compare(this, other);
   }

   @Override
   public String toString() {
      return adapterKind + "::" + resourceKind + "::" + resourceName + identifiers;
   }
}
