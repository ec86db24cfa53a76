package com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.functions;

import com.vmware.tvs.vrealize.adapter.core.data.Resource;
import com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.Functor;
import com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.RuntimeEnvironment;
import com.vmware.vrops.logging.AdapterLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Declared to yield Array[Double] for one resource or a collection and a metric name; eval()
 * always returns an empty list.
 */
public class NumericMetric extends FunctionBase {
    private Functor resources;
    private Functor metricName;

    public NumericMetric(AdapterLoggerFactory loggerFactory, RuntimeEnvironment fm, List<Functor> arguments) {
        logger = loggerFactory.getLogger(NumericMetric.class);
        this.runtimeEnvironment = fm;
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
        // The metric name is evaluated before the resources, so its side effects come first.
        String metricKey = (String) metricName.eval();

        Object r = resources.eval();
        if (r instanceof Collection) {
            Collection<Resource> resourceInfoCollection = (Collection<Resource>) r;
            for (Resource resource : resourceInfoCollection) {
                // TODO: Get metric data.
            }
        } else if (r instanceof Resource) {
            Resource resource = (Resource) r;
            // TODO: Get metric data.
        }

        return ret;
    }
}
