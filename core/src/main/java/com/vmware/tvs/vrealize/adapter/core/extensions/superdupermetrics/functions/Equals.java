/*
 * Implements "==" for a pair of doubles or a pair of strings and returns a Boolean. The runtime
 * type of the left operand decides which comparison is used.
 */
package com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.functions;

import com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.Functor;
import com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.RuntimeEnvironment;
import com.vmware.vrops.logging.AdapterLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class Equals extends FunctionBase {
  private Functor left;
  private Functor right;

  public Equals(AdapterLoggerFactory loggerFactory, RuntimeEnvironment environment, List<Functor> arguments) {
    logger = loggerFactory.getLogger(Equals.class);
    runtimeEnvironment = environment;

    if (arguments.size() == 2) {
      left = arguments.get(0);
      right = arguments.get(1);
      validate(left.yields(), right.yields());
    }
  }

  public static ArrayList<String> expects() {
    ArrayList<String> ret = new ArrayList<String>();
    ret.add("Double,Double");
    ret.add("String,String");
    return ret;
  }

  public static String name() {
    return "==";
  }

  public String yields() {
    return "Boolean";
  }

  public Object eval() {
    Object l = left.eval();
    if (l instanceof Double) {
      Double r = (Double) right.eval();
      // A null right side gives false instead of an unboxing failure; otherwise the primitive
      // values are compared, so 2.0 equals 2.0.
      return r != null && ((Double) l).doubleValue() == r.doubleValue();
    } else if (l instanceof String) {
      // Strings are compared ignoring case, so "ABC" == "abc" is true; a null right side gives
      // false.
      return ((String) l).equalsIgnoreCase((String) right.eval());
    }
    // Any other left value, including null, gives false without evaluating the right side.
    return false;
  }
}
