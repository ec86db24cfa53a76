/*
 * A Resource subtype fixed to Type.TAG that carries no data: addEvent, the four addData overloads
 * and addLocalData all throw UnsupportedOperationException. Each public constructor delegates to
 * the matching Resource constructor, then sets the resource to override auto discovery and gives
 * it a data-receiving status with the message "Tag Resource". The two private constructors taking
 * a MetricInfo skip that setup, leaving both settings as Resource's constructor leaves them.
 */
package com.vmware.tvs.vrealize.adapter.core.data;

import com.integrien.alive.common.adapter3.MetricData;
import com.integrien.alive.common.adapter3.ResourceKey;
import com.integrien.alive.common.adapter3.config.MetricInfo;
import com.integrien.alive.common.adapter3.config.ResourceConfig;
import com.integrien.alive.common.adapter3.events.ExternalEvent;
import com.integrien.alive.common.util.CommonConstants;

public class TagResource extends Resource {

    public TagResource(ResourceConfig resourceConfig) {
        super(resourceConfig);
        setOverridesAutoDiscovery(true);
        setStatus(CommonConstants.ResourceStatusEnum.RESOURCE_STATUS_DATA_RECEIVING, "Tag Resource");
    }

    /**
     * Relies on Resource's no-argument constructor before applying the same setup as the other
     * public constructors.
     */
    public TagResource() {
        setOverridesAutoDiscovery(true);
        setStatus(CommonConstants.ResourceStatusEnum.RESOURCE_STATUS_DATA_RECEIVING, "Tag Resource");
    }

    public TagResource(Integer resourceId) {
        super(resourceId);
        setOverridesAutoDiscovery(true);
        setStatus(CommonConstants.ResourceStatusEnum.RESOURCE_STATUS_DATA_RECEIVING, "Tag Resource");
    }

    public TagResource(ResourceKey resourceKey) {
        super(resourceKey);
        setOverridesAutoDiscovery(true);
        setStatus(CommonConstants.ResourceStatusEnum.RESOURCE_STATUS_DATA_RECEIVING, "Tag Resource");
    }

    /**
     * Callable only within this class.
     */
    private TagResource(Integer resourceId, MetricInfo metricInfo) {
        super(resourceId, metricInfo);
    }

    private TagResource(Integer resourceId, MetricInfo metricInfo, ResourceKey resourceKey) {
        super(resourceId, metricInfo, resourceKey);
    }

    /**
     * Callers handling generic resources can check this against Type.TAG before trying to add
     * data.
     */
    @Override
    public Type getType() {
        return Type.TAG;
    }

    @Override
    public void addEvent(ExternalEvent externalEvent) {
        // Throwing rather than ignoring makes any attempt to attach data to a tag fail at the
        // call.
        throw new UnsupportedOperationException("Events cannot be added to a Tag Resource");
    }

    @Override
    public void addData(String key, double value) {
        throw new UnsupportedOperationException("Metric or property data cannot be added to a Tag Resource");
    }

    @Override
    public void addData(String key, String value) {
        throw new UnsupportedOperationException("Metric or property data cannot be added to a Tag Resource");
    }

    @Override
    public void addData(String key, double value, long time) {
        throw new UnsupportedOperationException("Metric or property data cannot be added to a Tag Resource");
    }

    @Override
    public void addData(String key, String value, long time) {
        throw new UnsupportedOperationException("Metric or property data cannot be added to a Tag Resource");
    }

    @Override
    public void addLocalData(MetricData localData) {
        throw new UnsupportedOperationException("Metric or property data cannot be added to a Tag Resource");
    }

}
