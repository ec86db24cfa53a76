/*
 * Expression function "getStringMetric". It returns the string value of the first data point of a
 * named metric on one resource. eval parses the metric name before evaluating the resource. It
 * returns "" when the evaluated value is not a single Resource or has no data for the key.
 */
package com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.functions;

import com.integrien.alive.common.adapter3.MetricData;
import com.integrien.alive.common.adapter3.MetricKey;
import com.vmware.tvs.vrealize.adapter.core.data.Resource;
import com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.Functor;
import com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.RuntimeEnvironment;
import com.vmware.vrops.logging.AdapterLoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StringMetric extends FunctionBase {
    private Functor resources;
    private Functor metric;

    public StringMetric(AdapterLoggerFactory loggerFactory, RuntimeEnvironment environment, List<Functor> arguments) {
        logger = loggerFactory.getLogger(StringMetric.class);
        this.runtimeEnvironment = environment;
        // Exactly two arguments, validated against the only form "Resource,String", so an
        // Array[Resource] argument fails validation.
        if (arguments.size() == 2) {
            resources = arguments.get(0);
            metric = arguments.get(1);
            validate(resources.yields(), metric.yields());
        }
    }

    public static ArrayList<String> expects() {
        ArrayList<String> ret = new ArrayList<String>();

        ret.add("Resource,String");

        return ret;
    }

    public static String name() {
        return "getStringMetric";
    }

    public String yields() {
        return "String";
    }

    public Object eval() {
        String metricName = (String) metric.eval();
        MetricKey metricKey = MetricKey.parseMetricKey(metricName);

        Object r = resources.eval();
        if (r instanceof Resource) {
            Resource resource = (Resource) r;

            // Only the first element returned by getData is read, so which data point is used
            // depends on the order getData produces.
            Iterable<MetricData> metricData = resource.getData(metricKey);
            Iterator<MetricData> iterator = metricData.iterator();
            if (iterator.hasNext()) {
                MetricData data = iterator.next();
                return data.getStringValue();
            }
        }
        return "";
    }
}
