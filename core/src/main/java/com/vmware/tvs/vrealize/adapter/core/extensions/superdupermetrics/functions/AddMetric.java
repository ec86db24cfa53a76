/*
 * Evaluates a resource, a metric key string and a double from its three argument expressions, then
 * attaches one metric sample to that resource and yields nothing. The constructor keeps the
 * argument functors and passes their declared result types to validate; all evaluation is deferred
 * to eval.
 */
package com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.functions;

import com.integrien.alive.common.adapter3.MetricData;
import com.integrien.alive.common.adapter3.MetricKey;
import com.vmware.tvs.vrealize.adapter.core.data.Resource;
import com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.Functor;
import com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.RuntimeEnvironment;
import com.vmware.vrops.logging.AdapterLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class AddMetric extends FunctionBase {
  private Functor resource;
  private Functor metricKey;
  private Functor data;

  public AddMetric(AdapterLoggerFactory loggerFactory, RuntimeEnvironment environment, List<Functor> arguments) {
    logger = loggerFactory.getLogger(AddMetric.class);
    runtimeEnvironment = environment;

    if (arguments.size() == 3) {
      resource = arguments.get(0);
      metricKey = arguments.get(1);
      data = arguments.get(2);

      validate(resource.yields(), metricKey.yields(), data.yields());
    }
  }

  public static ArrayList<String> expects() {
    ArrayList<String> ret = new ArrayList<String>();
    ret.add("Resource,String,Double");
    return ret;
  }

  public static String name() {
    return "addMetric";
  }

  public String yields() {
    return "NULL";
  }

  public Object eval() {
    Resource resource = (Resource) this.resource.eval();
    String key = (String) metricKey.eval();
    Double data = (Double) this.data.eval();
    logger.debug("Adding metric " + key + " to : " + resource.getResourceName() + " with value " + data);
    // The sample is stamped with the wall-clock time of this evaluation, so evaluating the same
    // expression twice records two samples with different timestamps; the key string is parsed
    // into a MetricKey here.
    MetricData metricData = new MetricData(MetricKey.parseMetricKey(key), System.currentTimeMillis(),  data.doubleValue());
    resource.addLocalData(metricData);
    return null;
  }
}
