/*
 * Returns the number of elements in a collection of any element type, as a Double, so the result
 * can be used wherever numeric Double values are expected.
 */
package com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.functions;

import com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.Functor;
import com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.RuntimeEnvironment;
import com.vmware.vrops.logging.AdapterLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Count extends FunctionBase {
  private Functor values;

  public Count(AdapterLoggerFactory loggerFactory, RuntimeEnvironment environment, List<Functor> arguments) {
    logger = loggerFactory.getLogger(Count.class);
    runtimeEnvironment = environment;
    if (arguments.size() == 1) {
      values = arguments.get(0);
      validate(values.yields());
    }
  }

  public static ArrayList<String> expects() {
    ArrayList<String> ret = new ArrayList<String>();
    ret.add("Array[ANY]");
    return ret;
  }

  public static String name() {
    return "count";
  }

  public String yields() {
    return "Double";
  }

  public Double eval() {
    Collection<Object> values = (Collection<Object>) this.values.eval();
    // The size counts every entry, nulls included; a three-element collection gives 3.0 and an
    // empty one gives 0.0.
    return (double) values.size();
  }

}
