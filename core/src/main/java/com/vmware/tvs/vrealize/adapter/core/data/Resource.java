/*
 * Resource is an in-memory model of one monitored object for an adapter. It wraps a ResourceConfig
 * that holds the key, identifiers, id and collection interval, and it gathers metric points,
 * events, status and discovery state before they are handed on. Metric points are grouped by
 * MetricKey in two ordered maps, one for plain data and one for local-time-zone data, and one
 * counter tracks how many points both have received. Parent and child links form a graph between
 * resources: addParent and addChild update both ends, while the remove methods change only this
 * side. The describe methods turn the resource kind and its identifiers into kind and name
 * descriptions whose numeric name keys match each other.
 */
package com.vmware.tvs.vrealize.adapter.core.data;

import com.google.common.collect.Iterables;
import com.integrien.alive.common.adapter3.DiscoveryResult;
import com.integrien.alive.common.adapter3.MetricData;
import com.integrien.alive.common.adapter3.MetricKey;
import com.integrien.alive.common.adapter3.ResourceKey;
import com.integrien.alive.common.adapter3.config.MetricInfo;
import com.integrien.alive.common.adapter3.config.ResourceConfig;
import com.integrien.alive.common.adapter3.config.ResourceGroupConfig;
import com.integrien.alive.common.adapter3.config.ResourceIdentifierConfig;
import com.integrien.alive.common.adapter3.describe.MultiLanguageDescriptionsDescribe;
import com.integrien.alive.common.adapter3.describe.NameDescribe;
import com.integrien.alive.common.adapter3.describe.ResourceIdentifierDescribe;
import com.integrien.alive.common.adapter3.describe.ResourceKindDescribe;
import com.integrien.alive.common.adapter3.events.ExternalEvent;
import com.integrien.alive.common.util.CommonConstants;
import com.vmware.ops.api.model.resource.ResourceDto;
import com.vmware.ops.api.model.resource.ResourceIdentifier;

import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TimeZone;

/**
 * Ordering goes through compareTo, which delegates to ResourceConfig; because Comparable is used
 * raw, compareTo takes Object.
 */
public class Resource implements Comparable {
	@Getter
	private final ResourceConfig resourceConfig;

	/**
	 * Points keyed by MetricKey. LinkedHashMap keeps the keys in the order they were first added,
	 * and each list keeps its points in add order, so getData iterates in that order. A list is
	 * only created when its first point arrives, so every list stored here is non-empty, which
	 * getLatestMetricData relies on.
	 */
	private final Map<MetricKey, List<MetricData>> data = new LinkedHashMap<MetricKey, List<MetricData>>();

	/**
	 * Created lazily by addMetadata or getMetadata(); null means no entry has been added yet.
	 */
	private Map<String, String> metadata = null;

	/**
	 * Same layout and rules as data, filled by addLocalData; getAllData yields these points before
	 * the plain ones.
	 */
	private final Map<MetricKey, List<MetricData>> localTimezoneData = new LinkedHashMap<MetricKey, List<MetricData>>();
	private final Set<Resource> children = new HashSet<Resource>();
	private final Set<Resource> parents = new HashSet<Resource>();
	private final Set<ExternalEvent> events = new HashSet<ExternalEvent>();

	@Getter
	private TimeZone timeZone = null;

	@Getter
	private CommonConstants.ResourceStatusEnum status = CommonConstants.ResourceStatusEnum.RESOURCE_STATUS_NONE;

	@Getter
	private String statusMessage = "";

	@Getter
	@Setter
	private int licensesRequired = 1;

	@Setter
	private boolean overridesAutoDiscovery = false;

	@Setter
	private boolean forceProcessingWhenExternalAdapterKind = false;

	/**
	 * Starts true; setNotExisting is the only method here that changes it, and nothing sets it
	 * back.
	 */
	private boolean exists = true;

	/**
	 * Counts the points added through addData and addLocalData combined; only clearAll resets it,
	 * and removeData leaves it unchanged.
	 */
	private int metricDataCount = 0;

	@Getter
	@Setter
	private String resourceKindName = "";

	/**
	 * Set by setStatusDownWithAlert and cleared by setStatusDown; setStatus alone leaves it as it
	 * is.
	 */
	private boolean generateAlert = false;

	@Getter
	private DiscoveryResult.StateChange stateChange = null;

	/**
	 * Holds the DTO given to the ResourceDto constructor; every other constructor sets it to null.
	 */
	public final ResourceDto resourceDto;

	public enum Type {
		TAG, RESOURCE
	}

	public Resource(ResourceConfig resourceConfig) {
		this.resourceConfig = resourceConfig;

		resourceDto = null;
	}

	public Resource() {
		this.resourceConfig = new ResourceConfig();

		resourceDto = null;
	}

	public Resource(Integer resourceId) {
		this.resourceConfig = new ResourceConfig(resourceId);

		resourceDto = null;
	}

	public Resource(ResourceKey resourceKey) {
		this.resourceConfig = new ResourceConfig(resourceKey);

		resourceDto = null;
	}

	public Resource(Integer resourceId, MetricInfo metricInfo) {
		this.resourceConfig = new ResourceConfig(resourceId, metricInfo);

		resourceDto = null;
	}

	public Resource(Integer resourceId, MetricInfo metricInfo, ResourceKey resourceKey) {
		this.resourceConfig = new ResourceConfig(resourceId, metricInfo, resourceKey);

		resourceDto = null;
	}

	/**
	 * Rebuilds a ResourceKey from the DTO's key: its name, kind key, adapter kind key and each
	 * identifier with its name, value and uniquely-identifying flag, in the DTO's order.
	 */
	public Resource(ResourceDto resourceDto) {
		ArrayList<ResourceIdentifierConfig> resourceIdentifierConfigs = new ArrayList<ResourceIdentifierConfig>();

		for (ResourceIdentifier resourceIdentifier : resourceDto.getResourceKey().getResourceIdentifiers()) {
			ResourceIdentifierConfig resourceIdentifierConfig = new ResourceIdentifierConfig(
					resourceIdentifier.getName(), resourceIdentifier.getValue(),
					resourceIdentifier.isUniquelyIdentifying());

			resourceIdentifierConfigs.add(resourceIdentifierConfig);
		}

		ResourceKey resourceKey = new ResourceKey(resourceDto.getResourceKey().getName(),
				resourceDto.getResourceKey().getResourceKindKey(), resourceDto.getResourceKey().getAdapterKindKey(),
				resourceIdentifierConfigs);

		this.resourceConfig = new ResourceConfig(resourceKey);

		this.resourceDto = resourceDto;
	}

	public Type getType() {
		return Type.RESOURCE;
	}

	public boolean overridesAutoDiscovery() {
		return overridesAutoDiscovery;
	}

	public boolean forceProcessingWhenExternalAdapterKind() {
		return forceProcessingWhenExternalAdapterKind;
	}

	public void setStatusDownWithAlert(String message) {
		setStatus(CommonConstants.ResourceStatusEnum.RESOURCE_STATUS_DOWN, message);
		generateAlert = true;
	}

	public void setStatusDown(String message) {
		setStatus(CommonConstants.ResourceStatusEnum.RESOURCE_STATUS_DOWN, message);
		generateAlert = false;
	}

	public void setStatus(CommonConstants.ResourceStatusEnum status, String message) {
		this.status = status;
		this.statusMessage = message;
	}

	public void setState(DiscoveryResult.StateChangeEnum state) {
		this.stateChange = new DiscoveryResult.StateChange(state);
	}

	public void setState(DiscoveryResult.StateChangeEnum state, Long startTime, Long endTime) {
		this.stateChange = new DiscoveryResult.StateChange(state, startTime, endTime);
	}

	/**
	 * Adds all data of the other resource to the current resource
	 */
	public void addAll(Resource other) {
		// Points, identifiers, events and relationships are appended. addAllParents and
		// addAllChildren go through addParent and addChild, so the other resource's parents and
		// children also gain links back to this one.
		addAllData(other.getData());
		addAllLocalData(other.getLocalData());
		addAllResourceIdentifier(other.resourceConfig.getResourceIdentifiers());
		addAllParents(other.parents);
		addAllChildren(other.children);
		addAllEvents(other.events);
		// State change, time zone and alert flag are overwritten even when the other resource
		// holds null or false, while status is copied only when the other resource has moved off
		// RESOURCE_STATUS_NONE.
		this.stateChange = other.getStateChange();
		this.timeZone = other.timeZone;
		this.generateAlert = other.generateAlert;

		if (!other.getStatus().equals(CommonConstants.ResourceStatusEnum.RESOURCE_STATUS_NONE)) {
			this.setStatus(other.status, other.statusMessage);
		}
	}

	public void addAllEvents(Iterable<ExternalEvent> events) {
		for (ExternalEvent event : events) {
			addEvent(event);
		}

	}

	public void addAllChildren(Iterable<Resource> children) {
		for (Resource child : children) {
			addChild(child);
		}
	}

	public void addAllParents(Iterable<Resource> parents) {
		for (Resource parent : parents) {
			addParent(parent);
		}
	}

	public void addAllResourceIdentifier(Iterable<ResourceIdentifierConfig> resourceIdentifiers) {
		for (ResourceIdentifierConfig resourceIdentifier : resourceIdentifiers) {
			addResourceIdentifier(resourceIdentifier);
		}
	}

	/**
	 * Wraps each config in a new Resource and keeps the input's iteration order; an empty input
	 * gives an empty list.
	 */
	public static Collection<Resource> convert(Collection<ResourceConfig> resourceConfigs) {
		Collection<Resource> resources = new ArrayList<Resource>();
		for (ResourceConfig resourceConfig : resourceConfigs) {
			resources.add(new Resource(resourceConfig));
		}
		return resources;
	}

	public static Collection<Resource> convertKeys(Collection<ResourceKey> resourceKeys) {
		Collection<Resource> resources = new ArrayList<Resource>();
		for (ResourceKey resourceKey : resourceKeys) {
			resources.add(new Resource(resourceKey));
		}
		return resources;
	}

	public void setTimeZone(TimeZone newTimeZone) {
		this.timeZone = newTimeZone;
	}

	public void addEvent(ExternalEvent externalEvent) {
		events.add(externalEvent);
	}

	public Set<ExternalEvent> getEvents() {
		return events;
	}

	public Set<Resource> getParents() {
		return parents;
	}

	public Set<Resource> getChildren() {
		return children;
	}

	/**
	 * Iterative depth-first walk over child links using a stack, collecting every resource
	 * reachable from this one, not just direct children.
	 */
	public Set<Resource> getDescendants() {
		Set<Resource> descendants = new HashSet<Resource>();
		Stack<Resource> fringe = new Stack<Resource>();

		// Add all children at first level
		descendants.addAll(getChildren());
		fringe.addAll(getChildren());

		while (fringe.size() > 0) {
			// Get children and add to fringe if not seen
			Set<Resource> children = fringe.pop().getChildren();
			for (Resource r : children) {
				// The contains check stops a resource from being pushed twice, so cycles end.
				// Example: with A→B, B→C and C→A, the result for A is {B, C, A}. C's child A is
				// not yet in the set, so A itself is added once, and its child B is then skipped.
				if (!descendants.contains(r)) {
					descendants.add(r);
					fringe.add(r);
				}
			}
		}

		return descendants;
	}

	/**
	 * Keeps both directions in step: this resource lists the parent, and the parent lists this
	 * resource as a child.
	 */
	public void addParent(Resource parent) {
		parents.add(parent);
		parent.children.add(this);
	}

	/**
	 * Changes only this side; the parent still lists this resource among its children until
	 * removeChild is called on it.
	 */
	public void removeParent(Resource parent) {
		parents.remove(parent);
	}

	/**
	 * Changes only this side; the child still lists this resource among its parents.
	 */
	public void removeChild(Resource child) {
		children.remove(child);
	}

	public void addChild(Resource child) {
		children.add(child);
		child.parents.add(this);
	}

	/**
	 * Clears only this resource's own sets; resources at the other end still hold their links to
	 * this one.
	 */
	public void removeRelationships() {
		children.clear();
		parents.clear();
	}

	/**
	 * Stamped with System.currentTimeMillis() at the moment of the call.
	 */
	public void addData(String key, double value) {
		addData(key, value, System.currentTimeMillis());
	}

	public void addData(String key, String value) {
		addData(key, value, System.currentTimeMillis());
	}

	/**
	 * MetricKey.parseMetricKey turns the key string into the map key. The numeric and string
	 * overloads differ only in the MetricData constructor they use.
	 */
	public void addData(String key, double value, long time) {
		MetricKey metricKey = MetricKey.parseMetricKey(key);
		MetricData metricData = new MetricData(metricKey, time, value);
		addData(metricData);
	}

	public void addData(String key, String value, long time) {
		MetricKey metricKey = MetricKey.parseMetricKey(key);
		MetricData metricData = new MetricData(metricKey, time, value);
		addData(metricData);
	}

	public void addData(MetricData data) {
		List<MetricData> metrics = this.data.get(data.getMetricKey());
		if (metrics == null) {
			metrics = new ArrayList<MetricData>();
			this.data.put(data.getMetricKey(), metrics);
		}
		metrics.add(data);
		metricDataCount++;
	}

	public void addAllData(Iterable<MetricData> data) {
		for (MetricData metric : data) {
			addData(metric);
		}
	}

	/**
	 * Flattens the per-key lists into one view rather than a copy, in the order the keys were
	 * first added.
	 */
	public Iterable<MetricData> getData() {
		return Iterables.concat(data.values());
	}

	/**
	 * An unknown key gives a new empty list rather than null, so callers can always iterate the
	 * result.
	 */
	public Iterable<MetricData> getData(MetricKey key) {
		Iterable<MetricData> metricData = data.get(key);
		return (metricData == null ? new ArrayList<MetricData>() : metricData);
	}

	public void removeData(MetricKey key) {
		data.remove(key);
	}

	/**
	 * Includes local-time-zone points and points whose key was removed since the last clearAll.
	 */
	public Integer getDataCount() {
		return metricDataCount;
	}

	public void addLocalData(MetricData localData) {
		List<MetricData> metrics = localTimezoneData.get(localData.getMetricKey());
		if (metrics == null) {
			metrics = new ArrayList<MetricData>();
			localTimezoneData.put(localData.getMetricKey(), metrics);
		}
		metrics.add(localData);
		metricDataCount++;
	}

	public void addAllLocalData(Iterable<MetricData> localData) {
		for (MetricData metric : localData) {
			addLocalData(metric);
		}
	}

	public Iterable<MetricData> getLocalData() {
		return Iterables.concat(localTimezoneData.values());
	}

	public Iterable<MetricData> getLocalData(MetricKey key) {
		Iterable<MetricData> localData = localTimezoneData.get(key);
		return (localData == null ? new ArrayList<MetricData>() : localData);
	}

	/**
	 * Local-time-zone points come first, then plain points.
	 */
	public Iterable<MetricData> getAllData() {
		return Iterables.concat(Iterables.concat(localTimezoneData.values()), Iterables.concat(data.values()));
	}

	/**
	 * Relationships, identifiers, status, state and metadata are kept; only points, events and the
	 * counter are reset.
	 */
	public void clearAll() {
		clearData();
		clearLocalData();
		clearEvents();
		metricDataCount = 0;
	}

	/**
	 * Name key 1 goes to the kind, and each identifier takes the next name key, with display order
	 * counting from 1. This matches the numbering in getMultiLanguageDescriptionsDescribe.
	 * Example: identifiers host and port get name keys 2 and 3 and display orders 1 and 2.
	 */
	public ResourceKindDescribe getResourceKindDescribe() {
		ResourceKindDescribe resourceKindDescribe = new ResourceKindDescribe();
		String resourceKind = this.resourceConfig.getResourceKind();
		List<ResourceIdentifierConfig> resourceIdentifierConfigs = this.resourceConfig.getResourceIdentifiers();

		int nameKey = 1;
		int displayOrder = 1;

		resourceKindDescribe.setKey(resourceKind);
		resourceKindDescribe.setNameKey(nameKey++);
		resourceKindDescribe.setDynamic(true);

		for (ResourceIdentifierConfig resourceIdentifierConfig : resourceIdentifierConfigs) {
			ResourceIdentifierDescribe resourceIdentifierDescribe = getResourceIdentifierDescribe(
					resourceIdentifierConfig.getKey(), nameKey++, displayOrder++);

			// Identifiers that are part of uniqueness are declared IDENTIFYING, and all others
			// INFORMATIONAL.
			if (resourceIdentifierConfig.isPartOfUniqueness()) {
				resourceIdentifierDescribe.setIdentType(CommonConstants.IdentifierType.IDENTIFYING.type);
			} else {
				resourceIdentifierDescribe.setIdentType(CommonConstants.IdentifierType.INFORMATIONAL.type);
			}

			resourceKindDescribe.getResourceIdentifiers().add(resourceIdentifierDescribe);
		}

		return resourceKindDescribe;
	}

	public MultiLanguageDescriptionsDescribe getMultiLanguageDescriptionsDescribe() {
		MultiLanguageDescriptionsDescribe multiLanguageDescriptionsDescribe = new MultiLanguageDescriptionsDescribe();
		String resourceKind = this.resourceConfig.getResourceKind();
		List<ResourceIdentifierConfig> resourceIdentifierConfigs = this.resourceConfig.getResourceIdentifiers();

		int nameKey = 1;

		// An empty resourceKindName falls back to the kind key as the display name. Either way the
		// name takes key 1, so it lines up with the kind describe.
		if ("".equals(resourceKindName)) {
			multiLanguageDescriptionsDescribe.addName(new NameDescribe(resourceKind, resourceKind, nameKey++));
		} else {
			multiLanguageDescriptionsDescribe.addName(new NameDescribe(resourceKindName, resourceKindName, nameKey++));
		}

		for (ResourceIdentifierConfig resourceIdentifierConfig : resourceIdentifierConfigs) {
			String identifier = resourceIdentifierConfig.getKey();

			multiLanguageDescriptionsDescribe.addName(new NameDescribe(identifier, identifier, nameKey++));
		}

		return multiLanguageDescriptionsDescribe;
	}

	/**
	 * Every identifier is described the same way, as a required string of length 256; only the
	 * key, name key and display order vary.
	 */
	private ResourceIdentifierDescribe getResourceIdentifierDescribe(String identifier, int nameKey, int displayOrder) {
		ResourceIdentifierDescribe resourceIdentifierDescribe = new ResourceIdentifierDescribe();

		resourceIdentifierDescribe.setKey(identifier);
		resourceIdentifierDescribe.setType("string");
		resourceIdentifierDescribe.setLength(256);
		resourceIdentifierDescribe.setRequired(true);
		resourceIdentifierDescribe.setNameKey(nameKey);
		resourceIdentifierDescribe.setDisplayOrder(displayOrder);

		return resourceIdentifierDescribe;
	}

	private void clearEvents() {
		events.clear();
	}

	private void clearData() {
		data.clear();
	}

	private void clearLocalData() {
		localTimezoneData.clear();
	}

	public ResourceKey getResourceKey() {
		return this.resourceConfig.getResourceKey();
	}

	public String getResourceKind() {
		return this.resourceConfig.getResourceKind();
	}

	public String getAdapterKind() {
		return this.resourceConfig.getAdapterKind();
	}

	public void addResourceIdentifier(ResourceIdentifierConfig resourceIdentifierConfig) {
		this.resourceConfig.addResourceIdentifier(resourceIdentifierConfig);
	}

	@Override
	public int compareTo(Object o) {
		// Any non-Resource, including null, sorts as -1; other resources are ordered by their
		// configs.
		if (!(o instanceof Resource))
			return -1;

		return this.resourceConfig.compareTo(((Resource) o).getResourceConfig());
	}

	public boolean shouldStatusDownGenerateAlert() {
		return generateAlert;
	}

	public Integer getResourceId() {
		return this.resourceConfig.getResourceId();
	}

	public Set<ResourceGroupConfig> getResourceGroups() {
		return this.resourceConfig.getResourceGroups();
	}

	public String getResourceName() {
		return this.resourceConfig.getResourceName();
	}

	public void setResourceName(String name) {
		this.resourceConfig.setResourceName(name);
	}

	/**
	 * Returns the value of the first identifier whose key matches exactly and case-sensitively,
	 * and throws IdentifierNotFoundException when none does.
	 */
	public String getIdentifierValue(String resourceIdentifier) throws IdentifierNotFoundException {
		for (ResourceIdentifierConfig resourceIdentifierConfig : this.resourceConfig.getResourceIdentifiers()) {
			if (resourceIdentifierConfig.getKey().equals(resourceIdentifier)) {
				return resourceIdentifierConfig.getValue();
			}
		}

		throw new IdentifierNotFoundException();
	}

	public Iterable<ResourceIdentifierConfig> getIdentifiers() {
		return this.resourceConfig.getResourceIdentifiers();
	}

	/**
	 * Integer.parseInt throws NumberFormatException when the value is not a decimal int, in
	 * addition to the not-found exception.
	 */
	public int getIdentifierValueInt(String resourceIdentifier) throws IdentifierNotFoundException {
		return Integer.parseInt(getIdentifierValue(resourceIdentifier));
	}

	public boolean hasChildren() {
		return this.children.size() > 0;
	}

	/**
	 * The conversions treat the configured interval as minutes: an interval of 5 gives 300000 ms
	 * here and 300 s below.
	 */
	public long getCollectionIntervalInMilliseconds() {
		return this.resourceConfig.getInterval() * 60 * 1000;
	}

	public long getCollectionIntervalInSeconds() {
		return this.resourceConfig.getInterval() * 60;
	}

	/**
	 * Marks the resource as no longer existing in the external system.
	 */
	public void setNotExisting() {
		exists = false;
	}

	public boolean exists() {
		return exists;
	}

	/**
	 * Walks every parent recursively and collects those whose kind matches case-insensitively.
	 * Parents that don't match are still walked, so a matching grandparent is found through a
	 * parent of another kind. The set drops a resource that is reached along several paths.
	 */
	public Collection<Resource> getAncestorsOfKind(String resourceKind) {
		Collection<Resource> ancestorsOfKind = new HashSet<Resource>();

		for (Resource parent : parents) {
			if (parent.getResourceKind().equalsIgnoreCase(resourceKind))
				ancestorsOfKind.add(parent);

			ancestorsOfKind.addAll(parent.getAncestorsOfKind(resourceKind));
		}

		return ancestorsOfKind;
	}

	/**
	 * Mirrors getAncestorsOfKind over child links.
	 */
	public Collection<Resource> getDescendentsOfKind(String resourceKind) {
		Collection<Resource> descendentsOfKind = new HashSet<Resource>();

		for (Resource child : children) {
			if (child.getResourceKind().equalsIgnoreCase(resourceKind))
				descendentsOfKind.add(child);

			descendentsOfKind.addAll(child.getDescendentsOfKind(resourceKind));
		}

		return descendentsOfKind;
	}

	/**
	 * Looks at plain data first, then local data, and only at the newest point in each list. If
	 * that newest point's numeric value is null, the method moves on rather than checking older
	 * points. It throws NoMatchingMetricKeyFoundException when neither map yields a value.
	 */
	public double getLatestDataValue(MetricKey metricKey) throws NoMatchingMetricKeyFoundException {
		List<MetricData> metrics = data.get(metricKey);
		if (metrics != null) {
			Double value = getLatestMetricData(metrics).getValue();
			if (value != null)
				return value;
		}

		metrics = localTimezoneData.get(metricKey);
		if (metrics != null) {
			Double value = getLatestMetricData(metrics).getValue();
			if (value != null)
				return value;
		}

		throw new NoMatchingMetricKeyFoundException(metricKey);
	}

	/**
	 * Uses the same search order as getLatestDataValue, but reads the string value of the newest
	 * point.
	 */
	public String getLatestStringDataValue(MetricKey metricKey) throws NoMatchingMetricKeyFoundException {
		List<MetricData> metrics = data.get(metricKey);
		if (metrics != null) {
			String value = getLatestMetricData(metrics).getStringValue();
			if (value != null)
				return value;
		}

		metrics = localTimezoneData.get(metricKey);
		if (metrics != null) {
			String value = getLatestMetricData(metrics).getStringValue();
			if (value != null)
				return value;
		}

		throw new NoMatchingMetricKeyFoundException(metricKey);
	}

	/**
	 * Linear scan for the largest timestamp. The strict comparison keeps the earliest-added point
	 * on ties, so timestamps 100, 300, 300 yield the first 300. The collection must be non-empty
	 * because next() is called before any check; lists taken from the two maps always are.
	 */
	private MetricData getLatestMetricData(Collection<MetricData> metrics) {
		Iterator<MetricData> metricIterator = metrics.iterator();

		MetricData latestMetric = metricIterator.next();

		while (metricIterator.hasNext()) {
			MetricData nextMetric = metricIterator.next();

			if (nextMetric.getTimestamp() > latestMetric.getTimestamp())
				latestMetric = nextMetric;
		}

		return latestMetric;
	}

	/**
	 * Counts direct links only, so a resource that is both a parent and a child of this one is
	 * counted twice.
	 */
	public int getRelationshipCount() {
		return this.getChildren().size() + this.getParents().size();
	}

	public void addMetadata(String key, String value) {
		if (metadata == null) {
			metadata = new HashMap<String, String>();
		}

		metadata.put(key, value);
	}

	public boolean hasMetadata(String key) {
		if (metadata == null)
			return false;

		return metadata.containsKey(key);
	}

	/**
	 * Returns null both when no metadata exists and when the key is absent.
	 */
	public String getMetadata(String key) {
		if (metadata == null)
			return null;

		return metadata.get(key);
	}

	/**
	 * Creates the map on demand and returns it directly, so changes made through the result are
	 * kept.
	 */
	public Map<String, String> getMetadata() {
		if (metadata == null)
			metadata = new HashMap<String, String>();

		return metadata;
	}
}
