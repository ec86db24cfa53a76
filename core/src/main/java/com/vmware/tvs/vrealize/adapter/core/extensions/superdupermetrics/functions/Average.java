/*
 * Returns the arithmetic mean of a collection of doubles, skipping null entries in both the sum
 * and the count.
 */
package com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.functions;

import com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.Functor;
import com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.RuntimeEnvironment;
import com.vmware.vrops.logging.AdapterLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Average extends FunctionBase {
  private Functor doubles;

  public Average(AdapterLoggerFactory loggerFactory, RuntimeEnvironment environment, List<Functor> arguments) {
    logger = loggerFactory.getLogger(Average.class);
    runtimeEnvironment = environment;
    if (arguments.size() == 1) {
      doubles = arguments.get(0);
      validate(doubles.yields());
    }
  }

  public static ArrayList<String> expects() {
    ArrayList<String> ret = new ArrayList<String>();
    ret.add("Array[Double]");
    return ret;
  }

  public static String name() {
    return "average";
  }

  public String yields() {
    return "Double";
  }

  public Double eval() {
    Double sum = 0.0;
    Integer count = 0;
    Collection<Double> doublesEval = (Collection<Double>) doubles.eval();
    for (Double d : doublesEval) {
      // A null element is neither summed nor counted, so it does not pull the mean toward zero.
      if (d != null) {
        sum += d;
        count++;
      }
    }
    // Both operands unbox to floating-point division, so an empty or all-null collection gives
    // 0.0/0 = NaN rather than an exception. Example: {2.0, null, 4.0} gives 6.0/2 = 3.0.
    return sum / count;
  }

}
