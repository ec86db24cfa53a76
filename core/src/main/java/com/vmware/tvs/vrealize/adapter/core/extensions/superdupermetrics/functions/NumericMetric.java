/*
 * Expression function "getMetric". It evaluates a resource argument and a metric-name argument,
 * then hands each resource to addLatestValue, which appends that resource's latest value to a
 * shared list.
 */
package com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.functions;

import com.integrien.alive.common.adapter3.MetricKey;
import com.vmware.tvs.vrealize.adapter.core.data.NoMatchingMetricKeyFoundException;
import com.vmware.tvs.vrealize.adapter.core.data.Resource;
import com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.Functor;
import com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.RuntimeEnvironment;
import com.vmware.vrops.logging.AdapterLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Yields the latest value of the named metric of one resource or of each resource in a
 * collection, as Array[Double]; resources without that metric add nothing.
 */
public class NumericMetric extends FunctionBase {
    private Functor resources;
    private Functor metricName;

    public NumericMetric(AdapterLoggerFactory loggerFactory, RuntimeEnvironment environment, List<Functor> arguments) {
        logger = loggerFactory.getLogger(NumericMetric.class);
        this.runtimeEnvironment = environment;
        // Exactly two arguments are expected: the resources first, the metric name second.
        if (arguments.size() == 2) {
            resources = arguments.get(0);
            metricName = arguments.get(1);
            validate(resources.yields(), metricName.yields());
        }
    }

    public static ArrayList<String> expects() {
        ArrayList<String> ret = new ArrayList<String>();

        ret.add("Array[Resource],String");
        ret.add("Resource,String");

        return ret;
    }

    public static String name() {
        return "getMetric";
    }

    public String yields() {
        return "Array[Double]";
    }

    public Collection<Double> eval() {
        ArrayList<Double> ret = new ArrayList<Double>();
        // The name is evaluated once here, but it is parsed into a MetricKey again for each
        // resource inside addLatestValue.
        String metricKey = (String) metricName.eval();

        Object r = resources.eval();
        // Collection is tested before Resource. A value that is neither yields an empty list.
        // Values follow the collection's iteration order, and a resource listed twice adds two
        // values.
        if (r instanceof Collection) {
            Collection<Resource> resourceInfoCollection = (Collection<Resource>) r;
            for (Resource resource : resourceInfoCollection) {
                addLatestValue(resource, metricKey, ret);
            }
        } else if (r instanceof Resource) {
            Resource resource = (Resource) r;
            addLatestValue(resource, metricKey, ret);
        }

        return ret;
    }

    private void addLatestValue(Resource resource, String metricKey, Collection<Double> values) {
        try {
            // A missing metric throws NoMatchingMetricKeyFoundException. It is caught here so the
            // remaining resources are still read. For example, three resources where only two have
            // the metric give a two-element list.
            values.add(resource.getLatestDataValue(MetricKey.parseMetricKey(metricKey)));
        } catch (NoMatchingMetricKeyFoundException e) {
            logger.debug("No metric " + metricKey + " on " + resource.getResourceName());
        }
    }
}
